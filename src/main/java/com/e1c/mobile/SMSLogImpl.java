/*
 * Reads SMS and MMS messages from the platform's telephony content provider and passes each one to
 * native code through the opaque lResultsBuilder handle. doFindQuery walks SMS rows matching a
 * caller-given selection, newest first; findAllMMS walks every MMS, querying each message's
 * addresses and text parts separately before emitting one record. Message box values go through
 * mapMsgBox, and getAndroidSMSType maps those numbers back to provider types. App.sActivity must
 * be set, since every query goes through its content resolver.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;


public class SMSLogImpl {
	/**
	 * strSelection is passed unchanged as an SQL WHERE clause with no arguments; null selects
	 * every SMS.
	 */
	public static void doFindQuery(String strSelection, long lResultsBuilder)
	{
		String sIDColumnName = android.provider.Telephony.TextBasedSmsColumns.ADDRESS;
		String sDateColumnName = android.provider.Telephony.TextBasedSmsColumns.DATE;
		String sDateSentColumnName = android.provider.Telephony.TextBasedSmsColumns.DATE_SENT;
		String sTextColumnName = android.provider.Telephony.TextBasedSmsColumns.BODY;
		String sSMSBoxColumnName = android.provider.Telephony.TextBasedSmsColumns.TYPE;
		String sReadedColumnName = android.provider.Telephony.TextBasedSmsColumns.READ;
		String[] projection = new String[] {
				sIDColumnName,
				sDateColumnName,
				sDateSentColumnName,
				sTextColumnName,
				sSMSBoxColumnName,
				sReadedColumnName,
		};

		ContentResolver cr = App.sActivity.getContentResolver();
		Uri uri = SmsMmsUris.SMS_URI;

		// Rows come sorted by date, newest first.
		Cursor cursor = cr.query(uri, projection, strSelection, null, android.provider.Telephony.TextBasedSmsColumns.DATE + " DESC");
		if (cursor != null) {

			if (cursor.moveToFirst()) {
				// The row count is read after moveToFirst; each pass reads the current row, then
				// advances.
				for (int i = 0; i < cursor.getCount(); i++) {
					String sAddress = cursor.getString(cursor.getColumnIndex(sIDColumnName));
					long tDate = cursor.getLong(cursor.getColumnIndex(sDateColumnName));
					long tDateSent = cursor.getLong(cursor.getColumnIndex(sDateSentColumnName));
					String sText = cursor.getString(cursor.getColumnIndex(sTextColumnName));
					int eBox = mapMsgBox(cursor.getInt(cursor.getColumnIndex(sSMSBoxColumnName)));
					int eReaded = cursor.getInt(cursor.getColumnIndex(sReadedColumnName));

					// On devices whose manufacturer name contains samsung or Samsung, date_sent is
					// passed in the date slot and date in the date_sent slot.
					if(isSamsung())
						addRecordToResult(lResultsBuilder, sAddress, tDateSent, tDate, sText, eBox, eReaded);
					else
						addRecordToResult(lResultsBuilder, sAddress, tDate, tDateSent, sText, eBox, eReaded);

					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Converts a provider message type to the box numbering used in records: sent 2 becomes 5,
	 * failed 5 becomes 3, draft 3 becomes 1, outbox 4 becomes 2, queued 6 becomes 4, and inbox 1
	 * or any other value becomes 0.
	 */
	public static int mapMsgBox(int box)
	{
		if(box == 2)
			return 5;

		switch (box) {
			case 5:
				return 3;
			case 3:
				return 1;
			case 4:
				return 2;
			case 6:
				return 4;
			default:
				return 0;
		}
	}

	/**
	 * Appends one SMS record to the native builder identified by lResultsBuilder.
	 */
	private static native void addRecordToResult(long lResultsBuilder, String recipient, long date, long dateSent, String body, int box, int msgRead);

	/**
	 * Every MMS is read, with no selection, newest first.
	 */
	public static void findAllMMS(long lResultsBuilder)
	{
		String id = "_id";
		String date = "date";
		String dateSent = "date_sent";
		String box = "msg_box";
		String readed = "read";

		String[] projection = new String[]{id, date, dateSent, box, readed};

		ContentResolver cr = App.sActivity.getContentResolver();
		Uri uri = SmsMmsUris.MMS_URI;

		Cursor cursor = cr.query(uri, projection, null, null, date + " DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					String messageId = cursor.getString(cursor.getColumnIndex(id));

					//Get Address
					String[] addresses = null;
					String addrWhere = SharedHelpers.concat("msg_id=",messageId);
					// Each message has its own address table, queried once per message.
					Uri addrUri = Uri.parse("content://mms/"+messageId+"/addr");

					Cursor addrCursor = cr.query(addrUri, null, addrWhere, null, null);
					if (addrCursor != null) {

						// Holds one entry per address row; addresses stays null when the query
						// returns no cursor.
						addresses = new String[addrCursor.getCount()];

						if (addrCursor.moveToFirst()) {
							for (int j = 0; j < addrCursor.getCount(); j++) {
								String address = addrCursor.getString(addrCursor.getColumnIndex("address"));
								addresses[j] = address;
								addrCursor.moveToNext();
							}
						}
						addrCursor.close();
					}
					// Get Address  end

					long tDate = cursor.getLong(cursor.getColumnIndex(date));
					long tDateSent = cursor.getLong(cursor.getColumnIndex(dateSent));

					String selectionPart = SharedHelpers.concat("mid=",messageId);
					Uri contUri = Uri.parse("content://mms/part");
					String sText = "";

					// Text parts are concatenated in the order the part query returns them; parts
					// of other types are ignored here.
					Cursor c = cr.query(contUri, null, selectionPart, null, null);
					if (c != null) {
						if (c.moveToFirst()) {
							for (int j = 0; j < c.getCount(); j++) {
								String bodyId = c.getString(c.getColumnIndex("_id"));

								if ("text/plain".equals(c.getString(c.getColumnIndex("ct")))) {

									// A part with a _data value keeps its text in a stored file,
									// read through the part's own URI as UTF-8; otherwise the text
									// sits in the text column.
									if (c.getString(c.getColumnIndex("_data")) != null) {
										// Text stored in a separate part file
										Uri partURI = Uri.parse("content://mms/part/" + bodyId);
										StringBuilder partText = new StringBuilder();
										InputStream input = null;
										try {
											input = cr.openInputStream(partURI);
											if (input != null) {
												BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
												char[] chunk = new char[1024];
												// Reads in 1024-character chunks until the reader
												// reports end of stream.
												for (int n = reader.read(chunk); n != -1; n = reader.read(chunk)) {
													partText.append(chunk, 0, n);
												}
											}
										} catch (IOException e) {
										} finally {
											if (input != null) {
												try {
													input.close();
												} catch (IOException e) {
												}
											}
										}
										// A read failure is swallowed, so whatever was read before
										// it is still appended.
										sText += partText.toString();
									} else {
										sText += c.getString(c.getColumnIndex("text"));
									}
								}
								c.moveToNext();
							}
						}
						c.close();
					}

					int ebox = cursor.getInt(cursor.getColumnIndex(box));
					int eReaded = cursor.getInt(cursor.getColumnIndex(readed));

					// MMS box values go through the same mapping as SMS types.
					addMMSRecord(lResultsBuilder, messageId, addresses, tDate, tDateSent, sText, mapMsgBox(ebox), eReaded);

					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Sends each non-text part that has a _data value to native code as raw bytes together with
	 * its content type.
	 */
	private static void loadAttachments(String messageId, long lResultsBuilder)
	{
		String sSelectionPart = SharedHelpers.concat("mid=",messageId);
		Uri any_uri = Uri.parse("content://mms/part");

		Cursor cur = App.sActivity.getContentResolver().query(any_uri, null, sSelectionPart, null, null);

		if (cur != null) {
			if (cur.moveToFirst()) {
				for (int n = 0; n < cur.getCount(); n++) {

					String partId = cur.getString(cur.getColumnIndex("_id"));
					String mediaType = cur.getString(cur.getColumnIndex("ct"));

					if(!mediaType.equals("text/plain"))
					{
						if (cur.getString(cur.getColumnIndex("_data")) != null) {

							Uri partURI = Uri.parse("content://mms/part/" + partId);

							InputStream input = null;
							byte[] media = null;

							try {
								input = App.sActivity.getContentResolver().openInputStream(partURI);
								if (input != null) {

									ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

									int bufferSize = 1024;
									byte[] buffer = new byte[bufferSize];

									int len = 0;
									// The whole part is buffered in memory before it is handed on.
									while ((len = input.read(buffer, 0, buffer.length)) != -1) {
										bufferStream.write(buffer, 0, len);
									}
									bufferStream.flush();
									// media is set only after a complete read, so a stream that
									// cannot be opened or fails mid-read sends null data.
									media = bufferStream.toByteArray();
								}
							} catch (IOException e) {
							} finally {
								if (input != null) {
									try {
										input.close();
									} catch (IOException e) {

									}
								}
							}

							addMMSAttachment(lResultsBuilder, mediaType, media);
						}
					}


					cur.moveToNext();
				}
			}
			cur.close();
		}
	}

	private static native void addMMSRecord(long resultsBuilder, String id, String[] recipients, long date, long dateSent, String body, int box, int msgRead);
	private static native void addMMSAttachment(long resultsBuilder, String mediaType, byte[] data);

	/**
	 * Inverse of mapMsgBox: 1 draft, 2 outbox, 3 failed, 4 queued, 5 sent, anything else inbox;
	 * returned as the decimal string of the provider type.
	 */
	private static String getAndroidSMSType(int eSMSBox) {
		int sms_type = 1;
		switch(eSMSBox){
			case 1:
				sms_type = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT;
				break;
			case 2:
				sms_type = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX;
				break;
			case 3:
				sms_type = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED;
				break;
			case 4:
				sms_type = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED;
				break;
			case 5:
				sms_type = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT;
				break;
			default:
				sms_type = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX;
				break;
		}

		return String.valueOf(sms_type);
	}

	/**
	 * Only these two spellings of the manufacturer name count.
	 */
	public static boolean isSamsung() {
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer.contains("samsung") || manufacturer.contains("Samsung")) {
			return true;
		} else {
			return false;
		}
	}
}
