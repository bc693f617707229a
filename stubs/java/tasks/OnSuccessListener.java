package tasks;

/** Stand-in for Play services' OnSuccessListener. */
public interface OnSuccessListener {
    void onSuccess(Object result);
}
