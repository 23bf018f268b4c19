/**
 * Stand-in for the online score centre SDK's result callback.
 */
public interface NetworkListener
{
    /**
     * @param operation 2 score upload, 3 ranking data
     * @param success whether the request went through
     * @param data the returned text, or the failure text
     */
    public void onNetworkResult(int operation, boolean success, String data);
}
