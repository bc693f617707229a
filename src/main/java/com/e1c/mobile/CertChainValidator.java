/*
 * Serves three unrelated roles chosen by the constructor: a certificate chain validator built from
 * the system trust store plus a named key store, a maker of floating toolbar overflow row views,
 * and a lazily created singleton whose anchors field carries an EglBase. validateChain orders the
 * input chain, trims it at the first certificate that is itself a trust anchor, finds the anchor
 * to use, picks a validation time, walks issuer anchors up to a root, and then runs PKIX
 * validation. findAnchor and addAnchor read and fill the map, keyed by subject name, that
 * validateChain uses.
 */
package com.e1c.mobile;

import android.graphics.Paint;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public final class CertChainValidator {

    /**
     * Singleton built by getInstance with mode 3.
     */
    public static CertChainValidator instance;
    // The fields hold different objects depending on the constructor used:
    // certificate validation, menu item views, or the shared EGL holder.
    public Object factory;
    public Object validator;
    public Object anchors;

    /**
     * Mode 3 puts empty SparseArrays in validator and factory; any other mode puts an anti-aliased
     * Paint in factory.
     */
    public CertChainValidator(int mode) {
        switch (mode) {
            case 3:
                validator = new SparseArray<>();
                factory = new SparseArray<>();
                return;
            default:
                factory = new Paint(1);
                return;
        }
    }

    /**
     * Returns the first anchor filed under the certificate's issuer name whose key verifies the
     * certificate's signature; anchors whose key fails throw and are skipped, and null means no
     * issuer anchor.
     */
    public static TrustAnchor findAnchor(HashMap<X500Principal, List<TrustAnchor>> anchors, X509Certificate crt) {
        List<TrustAnchor> nameList = anchors.get(crt.getIssuerX500Principal());
        if (nameList != null) {
            for (TrustAnchor anchor : nameList) {
                try {
                    if (anchor.getTrustedCert() != null) {
                        crt.verify(anchor.getTrustedCert().getPublicKey());
                    } else {
                        crt.verify(anchor.getCAPublicKey());
                    }
                    return anchor;
                } catch (Exception ex) {
                    // continue
                }
            }
        }
        return null;
    }

    /**
     * Files the anchor under its certificate's subject, or under its CA name when it has no
     * certificate, so findAnchor can look it up by issuer; duplicates are kept in insertion order.
     */
    public static void addAnchor(HashMap<X500Principal, List<TrustAnchor>> anchors, TrustAnchor anchor) {
        X509Certificate trustedCert = anchor.getTrustedCert();
        X500Principal subjectX500Principal = trustedCert != null ? trustedCert.getSubjectX500Principal() : anchor.getCA();
        List<TrustAnchor> list = anchors.get(subjectX500Principal);
        if (list == null) {
            list = new ArrayList<>(1);
            anchors.put(subjectX500Principal, list);
        }
        list.add(anchor);
    }

    /**
     * Lazily creates the singleton and, separately, its EglBase, so each is created once unless
     * the fields are cleared.
     */
    public static CertChainValidator getInstance() {
        if (instance == null)
            instance = new CertChainValidator(3);
        if (instance.anchors == null)
            instance.anchors = org.webrtc.EglBase.create();
        return instance;
    }

    /**
     * Validates a certificate chain.
     *
     * @param chain certificates to validate
     * @param useCurrentTime validate at the current time; otherwise at a time inside every certificate's validity period
     * @param checkCRL enable revocation checking
     * @param acceptTrustedRoot if false, a chain that ends in a self-signed trust anchor is rejected
     * @return 0 = success, 1 = rejected root or the cert path could not be built, 2 = no trust anchor or invalid chain,
     *         3 = invalid chain with revocation checking enabled
     */
    @SuppressWarnings("unchecked")
    public int validateChain(X509Certificate[] chain, boolean useCurrentTime, boolean checkCRL, boolean acceptTrustedRoot) {

        // Holds at most one anchor: the chain certificate found to be an anchor, or else the
        // issuer anchor of the last kept certificate.
        Set<TrustAnchor> certTrustAnchors = new HashSet<>();

        // Sort chain so that each certificate is followed by its issuer
        X509Certificate[] testChain = chain;
        int chainEnd;
        // Greedy ordering: for position i it searches later entries for the issuer of chain[i] and
        // swaps it into i+1; it stops at the first certificate with no issuer later in the array,
        // so chainEnd is the last linked index. Example: [leaf, root, intermediate] becomes [leaf,
        // intermediate, root] with chainEnd 2.
        Outer: for (chainEnd = 0; chainEnd < testChain.length; chainEnd++) {
            int count = chainEnd + 1;
            for (int j = count; j < testChain.length; j++) {
                X509Certificate cert = testChain[chainEnd];
                X509Certificate candidate = testChain[j];
                if (cert.getIssuerDN().equals(candidate.getSubjectDN())) {
                    if (j != count) {
                        if (testChain == chain) {
                            // Copies on the first swap, so the caller's array is never reordered.
                            testChain = chain.clone();
                        }
                        X509Certificate tmp = testChain[j];
                        testChain[j] = testChain[count];
                        testChain[count] = tmp;
                    }
                    continue Outer;
                }
            }
            break;
        }

        HashMap<X500Principal, List<TrustAnchor>> anchorMap = (HashMap<X500Principal, List<TrustAnchor>>) anchors;

        // Find which certificates in the chain are trust anchors themselves
        int anchorIndex = 0;
        // Scans the linked prefix for the first certificate whose subject and public key match a
        // stored anchor; if none matches, anchorIndex ends at chainEnd + 1.
        while (anchorIndex <= chainEnd) {
            X509Certificate cert = testChain[anchorIndex];

            TrustAnchor anchor = null;
            {
                List<TrustAnchor> anchorList = anchorMap.get(cert.getSubjectX500Principal());
                if (anchorList != null) {
                    PublicKey pk = cert.getPublicKey();
                    for (TrustAnchor ta : anchorList) {
                        try {
                            PublicKey taPk = ta.getTrustedCert() != null ? ta.getTrustedCert().getPublicKey() : ta.getCAPublicKey();
                            // Matching compares public keys, not whole certificates.
                            if (!taPk.equals(pk))
                                continue;
                            anchor = ta;
                            break;
                        } catch (Exception e) {
                            // ignore and continue
                        }
                    }
                }
            }
            if (anchor != null) {
                // Found an anchor matching the certificate
                certTrustAnchors.add(anchor);
                break;
            }
            anchorIndex++;
        }

        // Count of chain certificates kept for the cert path; the matching certificate and
        // everything after it are dropped. Example: [leaf, intermediate, root] with root stored as
        // an anchor gives 2.
        int validEnd = anchorIndex;

        // Throw away the anchors at the end
        if (validEnd != testChain.length) {
            testChain = Arrays.copyOf(testChain, validEnd);
        }

        // If no anchors were found in the chain, look up the issuer of the last certificate
        if (certTrustAnchors.isEmpty()) {
            // Reached only when no chain certificate matched an anchor, so validEnd is chainEnd +
            // 1.
            X509Certificate lastCert = testChain[validEnd - 1];
            TrustAnchor issuerAnchor = findAnchor(anchorMap, lastCert);
            if (issuerAnchor != null) {
                certTrustAnchors.add(issuerAnchor);
            }
        }

        // Build the whole chain for timestamp checking
        List<X509Certificate> fullChain = new ArrayList<>(Arrays.asList(testChain));
        for (TrustAnchor ta : certTrustAnchors) {
            fullChain.add(ta.getTrustedCert());
        }

        // Pick a validation time that lies inside every certificate's validity period
        long currentTime = 0;

        // Walks the chain, raising the time to one millisecond after each notBefore and lowering
        // it to one before each notAfter. Example: windows [100,500] and [200,300] give 101, then
        // 201, so 201.
        if (!useCurrentTime) {
            for (X509Certificate cert : fullChain) {
                Date before = cert.getNotBefore();
                Date after = cert.getNotAfter();
                if (before.getTime() > currentTime) {
                    currentTime = before.getTime() + 1;
                }
                if (after.getTime() < currentTime) {
                    currentTime = after.getTime() - 1;
                }
            }
        }

        // Follow the trust anchors from the last certificate up to a root
        X509Certificate lastCert = fullChain.get(fullChain.size() - 1);
        while (true) {
            TrustAnchor anchor = findAnchor(anchorMap, lastCert);
            if (anchor == null) {
                break;
            }
            X509Certificate cert = anchor.getTrustedCert();
            // Reference comparison: a self-signed anchor verifies itself, so findAnchor returns
            // its own anchor, whose certificate is this same object.
            if (cert != lastCert) {
                fullChain.add(cert);
                lastCert = cert;
                continue;
            }
            // The last certificate is a self-signed trust anchor
            if (!acceptTrustedRoot) {
                // The root is rejected before any cert path is built.
                return 1;
            }
            break;
        }

        // Used to store the generated cert path
        CertPath path;

        // Only the trimmed chain goes into the path; anchors are passed to PKIX separately.
        try {
            // We use the sorted chain from the input, ignoring any trust anchors at the end
            path = ((CertificateFactory) factory).generateCertPath(Arrays.asList(testChain));
        } catch (CertificateException e) {
            // Chain must have been invalid
            return 1;
        }

        // An empty trimmed chain, as when the first certificate is itself an anchor, skips PKIX
        // and returns success.
        if (testChain.length != 0) {
            if (certTrustAnchors.isEmpty()) {
                return 2;
            }

            // Now we want to check with the specified trust anchors
            try {
                // When useCurrentTime is true no date is set, so PKIX checks at the current time.
                PKIXParameters opts = new PKIXParameters(certTrustAnchors);

                if (!useCurrentTime)
                    opts.setDate(new Date(currentTime));
                // checkCRL turns revocation checking on or off and also picks the failure code, 3
                // instead of 2.
                opts.setRevocationEnabled(checkCRL);
                ((CertPathValidator) validator).validate(path, opts);
            } catch (Exception e) {
                // Chain must have been invalid or revoked
                return checkCRL ? 3 : 2;
            }
        }
        // Выполнено успешно
        return 0;
    }

    /**
     * Inflates an icon row when convertView is null and reuses convertView otherwise; with null
     * itemData the row is returned unfilled. Requires factory to hold the App.
     */
    public View createIconItemView(MenuItem itemData, int measuredWidth, View convertView) {
        if (convertView != null) { // reuse the given view
        } else {
            LayoutInflater inflater = LayoutInflater.from((App) factory);
            convertView = inflater.inflate(R.layout.floating_toolbar_overflow_icon_row, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (itemData != null) {
            ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(itemData.getIcon());
            convertView.setMinimumWidth(measuredWidth);
        }
        return convertView;
    }

    /**
     * Like the icon row, but builds a text row that fills the list width and shows the title as
     * both its text and its content description.
     */
    public TextView createTextItemView(MenuItem itemData, int measuredWidth, View convertView) {
        TextView itemView;
        if (convertView != null) {
            itemView = (TextView) convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from((App) factory);
            itemView = (TextView) inflater.inflate(R.layout.floating_toolbar_overflow_text_row, null);
            itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (itemData != null) {
            itemView.setText(itemData.getTitle());
            itemView.setContentDescription(itemData.getTitle());
            itemView.setMinimumWidth(measuredWidth);
        }
        return itemView;
    }

    /**
     * Toolbar helper: factory holds the App, and anchors and validator hold text and icon rows
     * built with no menu item.
     */
    public CertChainValidator(App tx) {
        this.factory = tx;
        this.anchors = createTextItemView(null, 0, null);
        this.validator = createIconItemView(null, 0, null);
    }

    @SuppressWarnings("unchecked")
    public CertChainValidator(String storeName) {
        // Created first, so addAnchor has a map even if the algorithm lookups below fail.
        anchors = new HashMap<X500Principal, List<TrustAnchor>>();
        try {
            this.factory = CertificateFactory.getInstance("X509");
            this.validator = CertPathValidator.getInstance("PKIX");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initializes the factory with the platform's default trust store.
            factory.init((KeyStore) null);
            TrustManager[] tm = factory.getTrustManagers();
            // Only the first trust manager's accepted issuers become anchors.
            for (X509Certificate e : ((X509TrustManager) tm[0]).getAcceptedIssuers()) {
                addAnchor((HashMap<X500Principal, List<TrustAnchor>>) anchors, new TrustAnchor(e, null));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        // Certificates from the named store are added on top of the system anchors; aliases
        // without a certificate are skipped.
        KeyStore keyStore = CryptoStore.loadStore(storeName);
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate crt = (X509Certificate) keyStore.getCertificate(alias);
                if (crt != null) {
                    addAnchor((HashMap<X500Principal, List<TrustAnchor>>) anchors, new TrustAnchor(crt, null));
                }
            }
        } catch (KeyStoreException e) {
            // ignore
        }
    }

}
