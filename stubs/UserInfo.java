/**
 * Stand-in for the online score centre SDK's signed-in user.
 */
public class UserInfo
{
    /** 1 when logged in. */
    public int status;
}
