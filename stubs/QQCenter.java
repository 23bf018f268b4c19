import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the online score centre SDK. There is no network: its screens do nothing and a
 * score upload fails on a later serial call.
 */
public class QQCenter
{
    public Client client = new Client();
    private Display display;
    private NetworkListener listener;

    public QQCenter(MIDlet midlet, Display display, Canvas canvas, int leftKey, int rightKey, int width, int height, NetworkListener listener, int textSize, int rowHeight, String gameId)
    {
        this.display = display;
        this.listener = listener;
    }

    public void open()
    {
    }

    public void close()
    {
    }

    public void showMore()
    {
    }

    public void update()
    {
    }

    /** Answers operation 2 with failure and the text "network connection failed". */
    public void submitScore(int score, String extra)
    {
        display.callSerially(new Runnable()
        {
            public void run()
            {
                listener.onNetworkResult(2, false, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
            }
        });
    }
}
