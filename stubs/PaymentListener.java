/**
 * Stand-in for the SMS billing SDK's result callback.
 */
public interface PaymentListener
{
    /**
     * @param result 1 when a payment went through, -1 when the send failed
     */
    public void onPaymentResult(int result);
}
