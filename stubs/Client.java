/**
 * Stand-in for the online score centre SDK's client. There is no network: nobody is signed in.
 */
public class Client
{
    /** Always null: no user is signed in. */
    public UserInfo getUserInfo()
    {
        return null;
    }

    public void requestData(int request)
    {
    }
}
