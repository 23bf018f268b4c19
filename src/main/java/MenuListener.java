/**
 * Callback receiving an integer id together with a GameObject item.
 */
public interface MenuListener {

    public void onDialogResult( int id, GameObject item );

}
