import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK's payment base. It sends nothing: every send is busy until a
 * later callback answers -1 (failure). Only deliver, called by a test, can report a payment.
 */
public abstract class Payment
{
    private PaymentListener listener;
    private Display display;
    private boolean busy;

    /** Paid count per product, read from record store "fee" (zeros if absent). */
    private int[] counts = new int[1];

    protected Payment(PaymentListener listener)
    {
        this.listener = listener;
        byte[] data = Platform.loadRecord("fee");
        if(data == null)
            return;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int i = 0; i < counts.length; i++)
                counts[i] = in.readInt();
        }
        catch(IOException e)
        {
        }
    }

    /** The live count array; the caller increments it and then calls save. */
    public int[] getCounts()
    {
        return counts;
    }

    public void init(MIDlet midlet)
    {
        display = Display.getDisplay(midlet);
    }

    public boolean isBusy()
    {
        return busy;
    }

    public void sendSms(String port, String code)
    {
        busy = true;
        deliver(-1);
    }

    public void sendOrder(int mode, String product, String count)
    {
        busy = true;
        deliver(-1);
    }

    /** Writes the counts to record store "fee". */
    public void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < counts.length; i++)
                out.writeInt(counts[i]);
            Platform.saveRecord("fee", bytes.toByteArray(), 0);
        }
        catch(IOException e)
        {
        }
    }

    /** Passes result to the listener on a later serial call and ends the send. */
    public void deliver(final int result)
    {
        display.callSerially(new Runnable()
        {
            public void run()
            {
                busy = false;
                listener.onPaymentResult(result);
            }
        });
    }
}
