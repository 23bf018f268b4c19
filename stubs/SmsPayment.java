/**
 * Stand-in for the SMS billing SDK's SMS payment. Behaves as Payment.
 */
public class SmsPayment extends Payment
{
    public SmsPayment(PaymentListener listener)
    {
        super(listener);
    }
}
