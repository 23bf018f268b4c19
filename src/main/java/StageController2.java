/*
 * Runs a link screen. loadLevel reads a resource table of per-entry text and image ids, plus up to
 * three link URLs from application properties, and buildPages turns them into one paging list
 * panel, a no-link dialog and a link-failure dialog. handleKey pages the list and forwards keys.
 * update activates whichever dialog index selects, turns its result into an action code for the
 * caller and opens the chosen link, while render paints the active dialog with a blinking command
 * icon and paging arrows. loadLevel must run before the other calls, and action codes 3 and 4 drop
 * the built dialogs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageController2 implements Runnable {
    // Selected page; -1 shows the link-failure dialog, -2 the "no link" dialog
    private static int index;
    /**
     * Index the current dialog was activated for; it trails index by one update, and render and
     * update decide by it.
     */
    private static int prevIndex;
    private static Dialog current;
    private static Dialog[] pages;
    private static Dialog failureDialog;
    private static String currentLink;
    private static Image arrowLeft;
    private static Image arrowRight;
    /**
     * Four parallel rows of resource ids, one column per entry, as read by loadLevel.
     */
    private static int[][] pageData;
    /**
     * Counts frames from 0 to 10 to alternate the command icon.
     */
    private static int blinkTimer;
    /**
     * Height of the first entry image; half of it is added to the arrows' y position.
     */
    private static int arrowOffset = 0;
    /**
     * Result type that means "open the selected link"; buildPages sets it from openCommand.
     */
    private static int targetType;
    /**
     * Number of non-null link URLs: 0 makes update leave at once, and more than 1 enables the
     * arrows.
     */
    private static int pageCount;
    private static String[] links;
    private static boolean expertMode = false;
    /**
     * Time accumulated by update, used to animate the arrows.
     */
    private static int tick;
    private static Dialog noLinkDialog;
    /**
     * Page index to return to when the no-link dialog is dismissed.
     */
    private static int savedIndex;

    public static void render(Graphics g) {
        if (prevIndex < 0) {
            if (prevIndex == -1) {
                failureDialog.paintAt(g, 0, 0);
            }
            if (prevIndex == -2) {
                noLinkDialog.paintAt(g, 0, 0);
                return;
            }
        } else if (current != null) {
            if (pageCount > 1) {
                arrowRight.getWidth();
            }
            current.paintAt(g, 0, 0);
            blinkTimer++;
            // The icon of command 34 switches image at frames 5 and 10, so it alternates every
            // five frames.
            if (blinkTimer == 5) {
                Platform.setCommandLabel(34, "", Platform.loadImage(327686));
            } else if (blinkTimer == 10) {
                Platform.setCommandLabel(34, "", Platform.loadImage(327687));
            }
            if (blinkTimer > 10) {
                blinkTimer = 0;
            }
            if (prevIndex >= 0 && pageCount > 1) {
                // t cycles from 0 to 4, each step lasting 120 time units, moving both arrows
                // outward by up to 4 pixels.
                int t = tick / 120 % 5;
                int arrowY = (((ItemListPanel) pages[0]).headerHeight << 1) + (arrowOffset / 2);
                // Anchor 6 is LEFT | VCENTER and 10 is RIGHT | VCENTER, so the arrows sit at the
                // screen edges, centred on arrowY.
                g.drawImage(arrowLeft, 5 - t, arrowY, 6);
                g.drawImage(arrowRight, Platform.getWidth() - 5 + t, arrowY, 10);
            }
        }
    }

    public static void loadLevel(boolean expertFlag) {
        byte[] data = Platform.loadData(327685);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // The entry count is a signed byte, followed by four ints per entry; an IOException is
            // ignored and leaves unread entries at 0.
            int count = dis.readByte();
            pageData = new int[4][count];
            for (int i = 0; i < count; i++) {
                pageData[0][i] = dis.readInt();
                pageData[1][i] = dis.readInt();
                pageData[2][i] = dis.readInt();
                pageData[3][i] = dis.readInt();
            }
            dis.close();
            bais.close();
        } catch (IOException e) {
        }
        expertMode = expertFlag;
        Platform.setSoftKeyText(34, 232, null, 0);
        String[] urls = readUrls();
        // Expert mode puts command 6 on the page's left soft key instead of 5.
        int backCommand = expertFlag ? 6 : 5;
        // The row order maps the table onto buildPages: row 1 holds names, row 3 icons, row 0
        // subtitle texts and row 2 images.
        buildPages(pageData[1], pageData[3], pageData[0], pageData[2], urls, backCommand, 34);
    }

    public static void handleKey(int keyCode, int type) {
        if (current == null) {
            return;
        }
        if (pages != null) {
            int k = 0;
            // Only type 0 events are mapped, so other event types never page.
            if (type == 0) {
                k = Platform.mapKey(keyCode);
            }
            if (prevIndex >= 0) {
                // Codes 52 and 54 step back and forward through the pages, wrapping at both ends;
                // with 3 pages, stepping back from 0 gives 2. The list panel numbers its frames
                // from 1, hence index + 1.
                if (k == 52) {
                    index--;
                    if (index < 0) {
                        index = pages.length - 1;
                    }
                    ((ItemListPanel) pages[0]).setFrame(index + 1, true);
                } else if (k == 54) {
                    index++;
                    if (index > pages.length - 1) {
                        index = 0;
                    }
                    ((ItemListPanel) pages[0]).setFrame(index + 1, true);
                }
            }
        }
        // The key also goes to the dialog, even after paging.
        current.handleInput(keyCode, type);
    }

    public static int update(int deltaTicks) {
        DChocMIDlet.skipNextTick();
        int action = 0;
        tick += deltaTicks;
        // With no link configured there is nothing to show, so the screen exits at once.
        if (pageCount == 0) {
            return 2;
        }
        Dialog target = null;
        // On a page the index follows the list panel's frame; -1 (failure dialog) and -2 (no-link
        // dialog) stay until the dialog is dismissed.
        if (index >= 0) {
            index = ItemListPanel.selectedFrame - 1;
            target = pages[0];
        } else if (index == -1) {
            target = failureDialog;
        } else if (index == -2) {
            target = noLinkDialog;
        }
        // Switching dialogs only activates the new one and records prevIndex; results are read
        // from the next update onward.
        if (current == null || current != target) {
            prevIndex = index;
            current = target;
            current.activate();
        } else {
            // A non-null result means the dialog was closed with a command, whose type is
            // result[1].
            int[] result = current.update(deltaTicks);
            if (result != null) {
                if (prevIndex < 0) {
                    if (prevIndex == -2) {
                        // Dismissing the no-link dialog returns to the page it was opened from,
                        // with no action.
                        index = savedIndex;
                    } else {
                        // Leaving the failure dialog resets the index so a later loadLevel starts
                        // on a page.
                        index = 0;
                        action = 2;
                    }
                } else if (result[1] == targetType) {
                    // links is indexed by frame - 1; an unset slot is treated as "nolink".
                    currentLink = links[ItemListPanel.selectedFrame - 1];
                    if (currentLink == null || currentLink.equals("nolink")) {
                        savedIndex = prevIndex;
                        index = -2;
                    } else {
                        // In expert mode the attempt ends the screen with action 3 whether or not
                        // it worked; otherwise success gives 1, and failure shows the failure
                        // dialog on the next update.
                        boolean success = DChocMIDlet.openUrl(currentLink);
                        if (expertMode) {
                            action = 3;
                        } else if (success) {
                            action = 1;
                        } else {
                            index = -1;
                        }
                    }
                } else if (result[1] == 5) {
                    // Command 5, the normal-mode back command, returns 4; any other command
                    // returns 3 in expert mode and 2 otherwise.
                    action = 4;
                } else if (expertMode) {
                    action = 3;
                } else {
                    action = 2;
                }
            }
        }
        // Actions 3 and 4 drop the screen's dialogs and images, so loadLevel has to run again
        // before the screen is shown.
        if (action == 4 || action == 3) {
            index = 0;
            prevIndex = 0;
            Platform.releaseResources();
            current = null;
            pages = null;
            failureDialog = null;
            noLinkDialog = null;
            arrowLeft = null;
            arrowRight = null;
        }
        return action;
    }

    /**
     * Opens currentLink when run and, on failure, sets index to -1 so the next update shows the
     * failure dialog.
     */
    public final void run() {
        boolean success = DChocMIDlet.openUrl(currentLink);
        if (!success) {
            index = -1;
        }
    }

    /**
     * The four resource arrays are parallel and must be at least as long as nameRes; openCommand also
     * becomes the result type that means "open link".
     */
    private static void buildPages(int[] nameRes, int[] iconRes, int[] urlRes, int[] imgRes, String[] urls, int backCommand, int openCommand) {
        // Each array is indexed by entry, covering all nameRes.length entries.
        int count = nameRes.length;
        String[] names = new String[count];
        Image[] icons = new Image[count];
        String[] urlStrings = new String[count];
        Image[] urlImages = new Image[count];
        for (int i = 0; i < count; i++) {
            names[i] = Platform.getText(nameRes[i]);
            icons[i] = Platform.loadImage(iconRes[i]);
            urlStrings[i] = Platform.getText(urlRes[i]);
            urlImages[i] = Platform.loadImage(imgRes[i]);
        }
        // The list panel reads its per-frame labels and subtitles from these static fields.
        ItemListPanel.frameLabels = names;
        ItemListPanel.frameSubtitles = urlStrings;
        links = urls;
        pageCount = 0;
        if (urlImages != null && urlImages.length > 0 && urlImages[0] != null) {
            arrowOffset = urlImages[0].getHeight();
        }
        // Only non-null URLs count, so pages gets one slot per configured link, even though only
        // slot 0 is filled.
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null) {
                pageCount++;
            }
        }
        targetType = openCommand;
        if (pageCount > 1) {
            arrowLeft = Platform.loadImage(327683);
            arrowRight = Platform.loadImage(327684);
            arrowLeft.getWidth();
            arrowRight.getWidth();
        }
        pages = new Dialog[pageCount];
        int pageIndex = 0;
        // Only slot 0 is built, the one list panel that pages through every entry; it is built
        // whenever any link is configured.
        for (int i = 0; i <= 0; i++) {
            if (pageCount == 0) {
                continue;
            }
            Image icon = icons == null || icons[i] == null ? null : icons[i];
            String title = Platform.getText(56);
            String cSite = urlStrings == null || urlStrings[i] == null ? null : urlStrings[i] + Platform.getText(2);
            Dialog form = new ItemListPanel();
            form.configure(1, 3, 1);
            form.showMessage(title, icon, 1);
            form.addImageItem(0, 1, names[0], null, 0);
            // The whole image array is passed, giving the panel one image per entry to page
            // through.
            form.addImageItem(1, 1, null, urlImages, 0);
            form.addImageItem(2, 1, urlStrings[0], null, 0);
            // Soft key 0 carries the back command, and soft key 1 the open command that update
            // matches against targetType.
            form.setSoftKey(backCommand, 0);
            form.setSoftKey(openCommand, 1);
            Platform.setCommandLabel(34, "", null);
            form.layout(Platform.getWidth(), Platform.getHeight());
            pages[pageIndex++] = form;
        }
        String menuTitle = Platform.getText(62);
        // Both dialogs share the same title and differ only in their message string.
        noLinkDialog = new Form();
        noLinkDialog.configure(1, 1, 0);
        noLinkDialog.showMessage(menuTitle, null, 1);
        noLinkDialog.addImageItem(0, 1, Platform.getText(233), null, 0);
        noLinkDialog.setSoftKey(1, 0);
        noLinkDialog.layout(Platform.getWidth(), Platform.getHeight());
        failureDialog = new Form();
        failureDialog.configure(1, 1, 0);
        failureDialog.showMessage(menuTitle, null, 1);
        failureDialog.addImageItem(0, 1, Platform.getText(234), null, 0);
        failureDialog.setSoftKey(1, 0);
        failureDialog.layout(Platform.getWidth(), Platform.getHeight());
    }

    /**
     * Reads the properties Tj1Url, Tj2Url and Tj3Url; a missing property leaves a null entry,
     * which buildPages does not count as a page.
     */
    private static String[] readUrls() {
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            String key = new StringBuffer("Tj").append(i + 1).append("Url").toString();
            urls[i] = DChocMIDlet.getInstance().getAppProperty(key);
        }
        return urls;
    }
}
