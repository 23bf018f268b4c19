/**
 * Stand-in for the SMS billing SDK's other payment channel. Behaves as Payment.
 */
public class AlternatePayment extends Payment
{
    public AlternatePayment(PaymentListener listener)
    {
        super(listener);
    }
}
