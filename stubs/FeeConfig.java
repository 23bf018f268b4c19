/**
 * Stand-in for the SMS billing SDK's fee settings. Plain fields only.
 */
public final class FeeConfig
{
    /** True when the FeeMode property selects SMS billing. */
    public static boolean smsMode;

    /** 1-based product number; its paid count sits at index productIndex - 1. */
    public static int productIndex = 1;
}
