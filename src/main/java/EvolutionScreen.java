/*
 * Acts as the game's central screen handler: each numbered screen's per-frame update, drawing, key
 * input, menu commands and staged resource loading are routed here to the battle view, stage map,
 * quest, stage and level-select modules. Screen 28 also runs its own dialog and play state
 * machine, kept in the state field and changed only through setState, with updateCommands
 * rebuilding soft keys and the sprite overlay after each change. Progress goes to the
 * evolutiondata record through seven module writeState/readState calls that must stay in the same
 * order on both sides, and settings go to the five-byte evolutionsettings record. Payment and
 * network callbacks only set counters, labels and message flags, and drawOverlay later turns these
 * into form items on screens 17 to 19.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One object serves as menu, payment, network and battle listener, so all of these callbacks share
 * the fields declared at the end of the class.
 */
public final class EvolutionScreen
    implements MenuListener, PaymentListener, NetworkListener, GameBoard
{

    /**
     * Order matters here. FeeMode picks the payment backend before payment is used, and unlocked
     * is derived from the stored count before init runs. Saved progress and settings are then
     * loaded last, after the battle view, fonts and menu panel exist.
     */
    public EvolutionScreen(Ticker ticker, TextStyle titleFont, TextStyle optionFont, TextStyle scoreFont)
    {
        // 6000 ms covers the three two-second splash frames that drawBase shows on screen 20.
        splashTimer = 6000;
        currentSoundId = -1;
        isHard = false;
        showMessage = false;
        showResult = false;
        startMode = 0;
        message = "";
        uploadState = 0;
        score = 0;
        unlocked = false;
        maxTries = 2;
        soundRequested = false;
        paymentPort = "10600000000000";
        paymentCode = "PAYMENT_CODE";
        serviceNumber = "10086";
        textSize = 42;
        isSending = false;
        wasSending = false;
        lastSendTime = 0L;
        rankText = "\u65e0\u6392\u884c\u699c\u6570\u636e";
        cheatToggle = false;
        String s;
        // A missing FeeMode property, or one whose trimmed text starts with 0, leaves SMS mode
        // off. For example " 0" gives false and "1" gives true.
        FeeConfig.smsMode = (s = ((MIDlet)DChocMIDlet.getInstance()).getAppProperty("FeeMode")) != null && !s.trim().startsWith("0");
        // SMS mode allows one purchase and uses start mode 0. Otherwise two purchases are allowed
        // and start mode 3 is used, so the switch below only ever sees 0 or 3.
        maxTries = FeeConfig.smsMode ? 1 : 2;
        startMode = FeeConfig.smsMode ? 0 : 3;
        int mode=startMode;
        EvolutionScreen screen=this;
        Payment payment1;
        switch(mode){
         case 0:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         	payment1= new SmsPayment(screen);break;
         case 3:
        	payment1= new AlternatePayment(screen);break;
         default :
        	 payment1=null;
        }
        payment = payment1;
        // productIndex is one-based, hence the -1. With maxTries 2, a stored count of 2 or more
        // unlocks and a count of 1 does not.
        if(payment.getCounts()[FeeConfig.productIndex - 1] >= maxTries)
        {
            unlocked = true;
        } else
        {
            unlocked = false;
        }
        payment.init(DChocMIDlet.getInstance());
        int popupHeight = Platform.getHeight();
        qqCenter = new QQCenter(DChocMIDlet.getInstance(), Display.getDisplay(DChocMIDlet.getInstance()), Platform.canvas, -6, -7, Platform.getWidth(), popupHeight, this, textSize, 64, "");
        soundOn = true;
        battleView = new Level();
        battleView.setViewSize(Platform.getWidth(), Platform.getHeight());
        battleView.setListener(this);
        EvolutionScreen.headerFont = titleFont;
        EvolutionScreen.bodyFont = optionFont;
        EvolutionScreen.footerFont = scoreFont;
        // A save counts as present when platform property 5 is non-null. isItemVisible uses this
        // flag, together with soundOn, to decide whether main-menu items 1 and 8 appear.
        hasSave = Platform.getProperty(5) != null;
        ready = false;
        menuPanel = Platform.getMenuPanel();
        // isHard starts as true only when the menu panel has exactly four entries. update later
        // overwrites it from the panel's closing value.
        isHard = menuPanel.getCount() == 4;
        try
        {
            fontSmall = new TextStyle(Font.getFont(32, 0, 8), 0, -1);
        }
        catch(IOException _ex) { }
        byte stateData[];
        // The seven modules are read in exactly the order saveProgress writes them, so a change to
        // either order or to any module's format misaligns every later read. An IOException stops
        // reading part-way, and the modules not yet read keep their current state.
        if((stateData = Platform.loadRecord("evolutiondata")) != null)
        {
            try
            {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(stateData);
                DataInputStream dataStream = new DataInputStream(byteStream);
                Quest.readState(dataStream);
                StageMap.load(dataStream);
                StageProgress.readState(dataStream);
                StringTable.readState(dataStream);
                HudRenderer.readState(dataStream);
                Stage.readState(dataStream);
                StageController.readState(dataStream);
            }
            catch(IOException _ex) { }
        }
        currentSoundId = -1;
        byte settings[];
        // Only bytes 3 and 4 of the record are read. Byte 3 turns sound on only when it is exactly
        // 1, while byte 4 makes StringTable active for any non-zero value.
        if((settings = Platform.loadRecord("evolutionsettings")) != null)
        {
            soundOn = settings[3] == 1;
            StringTable.active = settings[4] != 0;
        }
        Backdrop.loadSprites();
    }

    /**
     * Only sets flags. The reset itself runs in the next update call, and forgetting
     * currentSoundId makes updateSound restart the music even if the same id is chosen again.
     */
    public final void begin()
    {
        pendingReset = true;
        currentSoundId = -1;
    }

    /**
     * Called once per frame with the current screen number and the elapsed milliseconds. It
     * returns -1 to stay on the screen. Any other value is handed back as a transition result,
     * such as 2 from the main menu, -2 when a splash ends, or 13 when a battle finishes.
     */
    public final int update(int screen, int deltaTime)
    {
        // While the debug mode animates, handleKey is called every 50 ms or more with the keys 35
        // and 53, pressed and then released in four steps. The cycle ends after step 3 unless
        // cheatToggle is still on.
        if(cheatActive && animating)
        {
            animTick += deltaTime;
            if(animTick > 50)
            {
                // The counter is reset to 0 rather than reduced by 50, so leftover time is
                // dropped. A 70 ms frame fires one step and starts the next count from zero.
                animTick = 0;
                switch(animStep)
                {
                default:
                    break;

                case 0:
                    handleKey(menuId, 35, 0);
                    break;

                case 1:
                    handleKey(menuId, 35, 1);
                    break;

                case 2:
                    handleKey(menuId, 53, 0);
                    break;

                case 3:
                    handleKey(menuId, 53, 1);
                    if(!cheatToggle)
                        animating = false;
                    break;
                }
                // The step wraps from 3 to 0 even after animating stops, so the next toggle always
                // starts with a press of 35.
                animStep++;
                if(animStep >= 4)
                    animStep = 0;
            }
        }
        // A static copy of the current screen id, refreshed every frame so it is available without
        // this instance.
        lastMenuId = menuId;
        if(screen != 28)
            DChocMIDlet.skipNextTick();
        // Set by end(). The effect lands on the next frame, which hides the sprite overlay and
        // returns 0 before any other work.
        if(resumeRequested)
        {
            resumeRequested = false;
            SpriteOverlay.enabled = false;
            return 0;
        }
        // The reset from begin() runs once. On screen 28 it returns 11 immediately, while on other
        // screens it stops the music and carries on with the frame.
        if(pendingReset)
        {
            pendingReset = false;
            if(screen == 28)
                return 11;
            Platform.stopMusic();
        }
        SpriteOverlay.updateSprite(deltaTime);
        switch(screen)
        {
        case 0:
            // backPressed is set in handleKey when the third main-menu item (selection 2) is
            // confirmed. It is consumed here and turned into result 2.
            if(backPressed)
            {
                backPressed = false;
                return 2;
            }
            Backdrop.updateSprites(deltaTime);
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 8:
        case 9:
        case 10:
        case 13:
        case 14:
        case 19:
            Backdrop.updateSprites(deltaTime);
            break;

        case 17:
            qqCenter.update();
            Backdrop.updateSprites(deltaTime);
            break;

        case 18:
            // Soft keys are rebuilt only when isSending has changed since the last frame and tries
            // remain. drawOverlay sets isSending to true once the form content fits or is scrolled
            // to its end, and only then is soft key 1 added next to key 5.
            if(wasSending != isSending && payment.getCounts()[FeeConfig.productIndex - 1] < maxTries)
            {
                wasSending = isSending;
                if(isSending)
                {
                    Platform.clearCommands();
                    Platform.setSoftKey(5, 0);
                    Platform.setSoftKey(1, 0);
                } else
                {
                    Platform.clearCommands();
                    Platform.setSoftKey(5, 0);
                }
            }
            Backdrop.updateSprites(deltaTime);
            break;

        case 20:
        case 21:
            // splashTimer starts at 6000 from the constructor, or 2000 when screen 21 is entered.
            // A key on screen 21 sets it to 0, so the next frame with a positive delta takes it
            // below zero and returns -2.
            splashTimer -= deltaTime;
            if(splashTimer < 0)
                return -2;
            break;

        case 22:
        case 23:
        case 24:
        case 29:
        case 32:
        {
            // Result 3 becomes 7. Any other non-zero result ends the screen with -3, and
            // pendingExit records whether that result was 1 so that enterNode and updateSound keep
            // the current music.
            int errorCode = StageController2.update(deltaTime);
            if(errorCode == 3)
                return 7;
            if(errorCode != 0)
            {
                pendingExit = errorCode == 1;
                return -3;
            }
            break;
        }

        case 25:
        case 26:
        case 27:
        case 30:
        case 31:
        {
            // A non-zero panel value closes the panel, and a value of 4 turns hard mode on. Screen
            // 27 returns -3 and the other panel screens return -2.
            int errorCode = menuPanel.getValue(deltaTime);
            if(errorCode != 0)
            {
                isHard = errorCode == 4;
                if(screen == 27)
                    return -3;
                return -2;
            }
            break;
        }

        case 28:
        {
            // While advance reports 1, none of the battle logic runs for the frame. The screen
            // still returns -1 below.
            if(IntroAnimation.advance(deltaTime) != 1)
            {
                HudRenderer.update(deltaTime);
                int dialogResult = battleView.update(deltaTime);
                // rewardClaimed holds only on frames where the view result is 4, and showSkill
                // reads it. updateCommands runs only when the result changes, so soft keys are not
                // rebuilt every frame.
                rewardClaimed = dialogResult == 4;
                if(dialogResult != lastViewResult)
                {
                    lastViewResult = dialogResult;
                    updateCommands();
                }
                DialogTransition.update(deltaTime);
                stateTimer += deltaTime;
                // State 0 is the opening menu, 2 and 12 are play, 5 is the score screen and 6 ends
                // the battle. Dialog states such as 1, 3, 4 and 7 to 25 wait in handleKey for the
                // confirm key.
                switch(state)
                {
                default:
                    break;

                case 0:
                    // When the opening menu reports 2 with a result shown, StageMap result 0,
                    // result 1 and any other result pick dialogs 7, 11 and 22. Without a result
                    // shown, the story string for the result opens dialog 1 if one exists, and
                    // otherwise play starts at state 2.
                    if(Menu.update(deltaTime) == 2)
                        if(StageMap.isResultShown())
                        {
                            if(StageMap.getResult() == 0)
                                setState(7);
                            else
                            if(StageMap.getResult() == 1)
                                setState(11);
                            else
                                setState(22);
                        } else
                        {
                            String story;
                            if((story = StringTable.getString(StageMap.getResult())) != null)
                            {
                                DialogTransition.reset();
                                DialogTransition.selectSprite(StageMap.getLastStage());
                                DialogTransition.setTitle(story);
                                setState(1);
                            } else
                            {
                                setState(2);
                            }
                        }
                    break;

                case 2:
                case 12:
                    // View result 11 ends a round. With a result shown, results 0 and 1 lead to
                    // dialogs 9 and 21, and any other result to 24. Without one, state 3 shows the
                    // map message. Progress is saved only after the new state is set.
                    if(dialogResult == 11)
                    {
                        if(StageMap.isResultShown())
                        {
                            if(StageMap.getResult() == 0)
                                setState(9);
                            else
                            if(StageMap.getResult() == 1)
                                setState(21);
                            else
                                setState(24);
                        } else
                        {
                            setState(3);
                        }
                        saveProgress();
                    }
                    break;

                case 5:
                {
                    // -2 moves to state 6, which returns 13 on the following frame. 18 restarts
                    // the level in place, keeping state 5 unless restartStage resets it.
                    int scoreResult = ScoreScreen.update(deltaTime);
                    if(scoreResult == -2)
                    {
                        setState(6);
                        break;
                    }
                    if(scoreResult == 18)
                    {
                        battleView.startLevel();
                        restartStage();
                    }
                    break;
                }

                case 6:
                    return 13;
                }
            }
            return -1;
        }

        case 33:
            // The stage map refreshes the music every frame, but updateSound only restarts
            // playback when the chosen id changes.
            updateSound(screen);
            return StageMap.update(deltaTime);

        case 34:
            return Stage.update(deltaTime);

        case 35:
            return Quest.update(deltaTime);

        case 36:
            return StageController.update(deltaTime);

        case 37:
            Backdrop.updateSprites(deltaTime);
            return LevelSelectScreen.update(deltaTime);

        default:
            break;
        }
        // The debug popup counts down only on screens that reach this point. Screens that return
        // early, such as 28 and 33 to 37, leave its timer paused.
        if(popupTimer > 0)
        {
            popupTimer -= deltaTime;
            if(popupTimer <= 0 && popup != null)
            {
                popup.release();
                popup = null;
            }
        }
        return -1;
    }

    /**
     * The screen's base layer is painted first and the sprite overlay last, so the overlay is
     * always on top whichever screen is shown.
     */
    public final void drawBase(int screen, Graphics canvasGraphics)
    {
        switch(screen)
        {
        default:
            break;

        case 20:
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            // As splashTimer falls from 6000, frame 0 shows on a coloured fill above 4000, frame 1
            // above 2000 and frame 2 above 0. At exactly 4000 or 2000, only the white fill is
            // drawn for that frame.
            if(splashTimer > 4000 && splashTimer < 6000)
            {
                canvasGraphics.setColor(0xff9000);
                canvasGraphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                // Shifting right by 1 halves the width and height, and anchor 3 is
                // HCENTER|VCENTER, so the image is centred on the screen.
                canvasGraphics.drawImage(frames[0], Platform.getWidth() >> 1, Platform.getHeight() >> 1, 3);
            } else
            if(splashTimer > 2000 && splashTimer < 4000)
                canvasGraphics.drawImage(frames[1], Platform.getWidth() >> 1, Platform.getHeight() >> 1, 3);
            else
            if(splashTimer > 0 && splashTimer < 2000)
                canvasGraphics.drawImage(frames[2], Platform.getWidth() >> 1, Platform.getHeight() >> 1, 3);
            break;

        case 21:
        {
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            canvasGraphics.drawImage(splashImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, 3);
            break;
        }

        case 22:
        case 23:
        case 24:
        case 29:
        case 32:
            Backdrop.drawBackdrop(canvasGraphics);
            StageController2.render(canvasGraphics);
            break;

        case 25:
        case 26:
        case 27:
        case 30:
        case 31:
            Backdrop.drawBackdrop(canvasGraphics);
            menuPanel.paint(canvasGraphics);
            break;

        case 28:
        {
            // During the intro phase only the intro is painted. The sprite overlay is still drawn
            // after the outer switch.
            if(IntroAnimation.getPhase() == 1)
            {
                IntroAnimation.paint(canvasGraphics);
                break;
            }
            battleView.paint(canvasGraphics);
            switch(state)
            {
            default:
                break;

            case 0:
                Menu.paint(canvasGraphics);
                break;

            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                DialogTransition.paint(canvasGraphics);
                break;

            case 2:
            case 3:
            case 4:
            case 12:
                // Energy is scaled to 0 to 1024 for the bar and ranked 1 to 4. For example, energy
                // 500 gives a width of 512 and rank 2 unless the hole is timed.
                Hud.paintBars(canvasGraphics, toScaledWidth(battleView.getEnergy()), getRankLevel(battleView.getEnergy()), battleView.getCharge());
                DialogTransition.paint(canvasGraphics);
                break;

            case 5:
                battleView.paint(canvasGraphics);
                ScoreScreen.paint(canvasGraphics);
                break;

            case 6:
                canvasGraphics.setColor(0x10101);
                canvasGraphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                break;
            }
            break;
        }

        case 33:
            StageMap.paint(canvasGraphics);
            break;

        case 34:
            Stage.draw(canvasGraphics);
            break;

        case 35:
            Quest.draw(canvasGraphics);
            break;

        case 36:
            StageController.render(canvasGraphics);
            break;

        case 37:
            Backdrop.drawBackdrop(canvasGraphics);
            LevelSelectScreen.paint(canvasGraphics);
            break;
        }
        SpriteOverlay.paintSprite(canvasGraphics);
    }

    /**
     * Runs on entering a screen, with the previous screen number and the new screen's form. It
     * prepares the module for the new screen, then records lastscreen, refreshes the music and
     * stores the form and screen id that handleKey, onCommand and drawLoading read later.
     */
    public final void enterNode(int lastscreen, int screen, Form form)
    {
        // Leaving screens 17 or 19 puts back the default labels of commands 44, 1 and 11, which
        // onCommand and onNetworkResult change during score upload.
        if(lastscreen == 17 || lastscreen == 19)
        {
            Platform.setCommandLabel(44, "\u4e0a\u4f20\u79ef\u5206", null);
            Platform.setCommandLabel(1, "\u786e\u5b9a", null);
            Platform.setCommandLabel(11, "\u8fd4\u56de", null);
        }
        switch(screen)
        {
        case 0:
            // Settings are stored only when coming back from screen 3, and item 8 is hidden only
            // when coming back from screen 24.
            if(lastscreen == 3)
                saveSettings();
            if(lastscreen == 24)
                form.hideItem(8);
            // The same resource id is passed three times, so the animation has three identical
            // frames. The form must be laid out again because an item was added after it was
            // built.
            form.addItem(3, 0, "QQ\u6e38\u620f\u4e2d\u5fc3", new FrameAnimation(Assets.loadFrames(new int[] {
                327703, 327703, 327703
            }, true), false), 3);
            form.layout(form.layoutWidth, form.layoutHeight);
            break;

        case 9:
            SpriteOverlay.clear();
            break;

        case 17:
            message = rankText;
            showMessage = true;
            Platform.setCommandLabel(1, "QQ\u793e\u533a", null);
            break;

        case 18:
            if(!isSending)
            {
                Platform.clearCommands();
                Platform.setSoftKey(5, 0);
            }
            break;

        case 19:
            score = 0;
            // Adds the stored scores of cleared stages from index 3 up to, but not including, the
            // StageMap result. For example, result 6 adds stages 3, 4 and 5 when each is cleared,
            // while a result of 3 or less leaves the score at 0.
            for(int stageIndex = 3; stageIndex < StageMap.getResult(); stageIndex++)
                if(StageMap.isCleared(stageIndex))
                    score += StageMap.getScore(stageIndex);

            // uploadState 1 means ready to upload. onCommand 19 moves it on to 3, and network
            // results set 2 or 4.
            uploadState = 1;
            showResult = true;
            break;

        case 21:
            splashTimer = 2000;
            break;

        case 28:
            restartStage();
            break;

        case 33:
            // StageMap.enter gets true only when the previous screen was 13 or 47.
            if(lastscreen != 13 && lastscreen != 47)
            {
                StageMap.enter(false);
                break;
            }
            StageMap.enter(true);
            break;

        case 34:
            Stage.restart();
            break;

        case 35:
            Quest.restart();
            break;

        case 36:
            StageController.reset();
            break;

        case 37:
            LevelSelectScreen.restart();
            break;

        default:
            break;
        }
        lastScreen = lastscreen;
        // The music is kept unchanged only when pendingExit is set and the previous screen was 24.
        if((!pendingExit) || (lastscreen != 24))
            updateSound(screen);
        menu = form;
        menuId = screen;
    }

    public final void handleKey(int screen, int keyCode, int type)
    {
        // keyedit is the platform-mapped code used for most checks. Some branches compare the raw
        // keyCode instead, as with the command ids of type-3 events.
        int keyedit = Platform.mapKey(keyCode);
        // keyup holds for a type-0 event whose mapped code is 53, or a type-3 event whose raw code
        // maps to 0.
        boolean keyup = (type == 0 && keyedit == 53) || (type == 3 && Platform.mapKey(keyCode) == 0);
        switch(screen)
        {
        case 0:
            // Confirming the third main-menu entry sets backPressed, which update turns into
            // result 2 on its next frame.
            if(menu.getSelection() == 2 && ((type == 0 && Platform.mapKey(keyCode) == 53) || (type == 3 && keyCode == 32)))
                backPressed = true;
            // entering the secret key sequence switches on the debug mode
            if((type == 0) && ((Platform.getProperty(16) != null)))
            {
                // keyHistory is a ring buffer of the last ten mapped codes, allocated on first
                // use. After writing at keyIndex, the check reads from keyIndex+1, the oldest
                // entry, onward. The sequence therefore matches only when the last ten presses
                // equal secretKeys in order.
                if(keyHistory == null)
                    keyHistory = new int[secretKeys.length];
                keyHistory[keyIndex % secretKeys.length] = keyedit;
                boolean flag = false;
                for(int i = 0; i < secretKeys.length && !flag; i++)
                    if(keyHistory[(keyIndex + i + 1) % secretKeys.length] != secretKeys[i])
                        flag = true;

                // On a match every debug-aware module is switched on and a centred popup is built,
                // three quarters of the screen width wide and three quarters of the height minus
                // the command bar high. For example, 240x320 with a 20-pixel bar gives 180x220 at
                // (30, 50).
                if(!flag)
                {
                    cheatActive = true;
                    battleView.setCheat(cheatActive);
                    StageMap.setCheatKeys(cheatActive);
                    LevelSelectScreen.setDebugMode(cheatActive);
                    int popupWidth = Platform.getWidth() - (Platform.getWidth() >> 2);
                    int popupHeight = Platform.getHeight() - (Platform.getHeight() >> 2) - Platform.getCommandBarHeight();
                    int popupX = Platform.getWidth() - popupWidth >> 1;
                    int popupY = Platform.getHeight() - popupHeight >> 1;
                    // The popup is disposed by update() after 2000 ms of accumulated frame time.
                    popupTimer = 2000;
                    popup = new Form();
                    popup.configure(1, 1, 3);
                    popup.addImageItem(0, 1, Platform.getText(31), null, -1);
                    popup.setSoftKey(1, 0);
                    popup.setStyle(4);
                    popup.setBounds(popupX, popupY, popupWidth, popupHeight);
                }
                // keyIndex advances on every type-0 press once property 16 is present, whether or
                // not the sequence matched.
                keyIndex++;
            }
            break;

        case 7:
        case 25:
        case 26:
        case 27:
        case 30:
        case 31:
            // Panel screens and screen 7 pass every event to the panel and return, so none of the
            // screen-28 handling below runs for them.
            menuPanel.onPointer(keyCode, type);
            return;

        case 21:
            if(keyup)
            {
                splashTimer = 0;
                return;
            }
            break;

        case 22:
        case 23:
        case 24:
        case 29:
        case 32:
            StageController2.handleKey(keyCode, type);
            return;

        case 28:
        {
            // The dialog sees every event first, before the state-specific handling.
            DialogTransition.pointerPressed(keyCode, type);
            // keyup2 is the confirm key for dialog states, either command 15 of type 3 or a mapped
            // 53 press.
            boolean keyup2 = (type == 3 && keyCode == 15) || (type == 0 && keyedit == 53);
            switch(state)
            {
            default:
                break;

            case 1:
                if(keyup2)
                {
                    // Each dialog state closes its dialog with finish before moving to the next
                    // state.
                    DialogTransition.finish();
                    setState(2);
                }
                break;

            case 2:
            {
                // Command 9 abandons the round. The overlay is cleared, and begin() makes the next
                // update on this screen return 11.
                if(type == 3 && keyCode == 9)
                {
                    SpriteOverlay.clear();
                    begin();
                    break;
                }
                boolean funcKey = type == 0 && keyedit == 53;
                // The skill command id depends on the current stage, so the same key can trigger
                // different skills on different stages.
                boolean skillKey = type == 3 && keyCode == StageProgress.getStageSkillCommand(StageProgress.getCurrentStage());
                battleView.handleKey(type, keyedit);
                if(!funcKey && !skillKey)
                {
                    // Stage switching with mapped codes 50 and 56 is allowed unless the result-0
                    // map is shown, and never while the view state is 18.
                    if(type == 0 && (!StageMap.isResultShown() || StageMap.getResult() != 0))
                    {
                        boolean anyStage = StageMap.isResultShown() && StageMap.getResult() == 1;
                        if(keyedit == 50 && battleView.getState() != 18)
                        {
                            // Steps forward through the five stages with wrap-around until an
                            // unlocked stage is found. When the result-1 map is shown (anyStage)
                            // the first step is taken regardless. Coming back to the current stage
                            // shows dialog 25 instead. For example, at stage 4 with only stages 0
                            // and 2 unlocked, 4 moves to 0.
                            int nextStageIndex = StageProgress.getCurrentStage();
                            do
                            {
                                if(++nextStageIndex >= 5)
                                    nextStageIndex = 0;
                            } while(!StageProgress.isStageUnlocked(nextStageIndex) && !anyStage);
                            if(nextStageIndex == StageProgress.getCurrentStage())
                            {
                                setState(25);
                            } else
                            {
                                StageProgress.setCurrentStage(nextStageIndex);
                                battleView.setCompanion(StageProgress.getStageCompanionType(nextStageIndex), 100, 7);
                                updateCommands();
                            }
                        } else
                        if(keyedit == 56 && battleView.getState() != 18)
                        {
                            // The same search as above, stepping backwards, with -1 wrapping to 4.
                            int prevStageIndex = StageProgress.getCurrentStage();
                            do
                            {
                                if(--prevStageIndex < 0)
                                    prevStageIndex = 4;
                            } while(!StageProgress.isStageUnlocked(prevStageIndex) && !anyStage);
                            if(prevStageIndex == StageProgress.getCurrentStage())
                            {
                                setState(25);
                            } else
                            {
                                StageProgress.setCurrentStage(prevStageIndex);
                                battleView.setCompanion(StageProgress.getStageCompanionType(prevStageIndex), 100, 7);
                                updateCommands();
                            }
                        }
                        // With result 1 shown, stages 0, 2, 3 and 4 each open their one-time
                        // dialog (17 to 20) on the first type-0 key while that stage is current.
                        // The flags are cleared in restartStage.
                        if(StageMap.isResultShown() && StageMap.getResult() == 1)
                        {
                            if(!secondBattleDone && StageProgress.getCurrentStage() == 0)
                            {
                                secondBattleDone = true;
                                setState(17);
                            } else
                            if(!thirdBattleDone && StageProgress.getCurrentStage() == 2)
                            {
                                thirdBattleDone = true;
                                setState(18);
                            } else
                            if(!fourthBattleDone && StageProgress.getCurrentStage() == 3)
                            {
                                fourthBattleDone = true;
                                setState(19);
                            } else
                            if(!fifthBattleDone && StageProgress.getCurrentStage() == 4)
                            {
                                fifthBattleDone = true;
                                setState(20);
                            }
                        }
                    }
                } else
                {
                    // The skill fires only when the view is ready and the coins cover the cost.
                    // The cost is then spent, Quest progress ids 8 to 10 advance and the stage's
                    // intro animation starts, which pauses the battle logic in update.
                    int skillEffect = StageProgress.getStageSkillEffect(StageProgress.getCurrentStage());
                    int skillCost = StageProgress.getStageSkillCost(StageProgress.getCurrentStage());
                    if(battleView.isReady() && skillCost <= HudRenderer.getCoins())
                    {
                        battleView.sendCommand(skillEffect);
                        HudRenderer.spendCoins(skillCost);
                        updateCommands();
                        Quest.addProgress(8);
                        Quest.addProgress(9);
                        Quest.addProgress(10);
                        IntroAnimation.start(StageProgress.getStageIntroId(StageProgress.getCurrentStage()));
                    }
                }
                // In debug mode, raw key 50 picks a random quest and raw key 49 adds a coin at the
                // screen centre.
                if(cheatActive && type == 0)
                {
                    if(keyCode == 50)
                    {
                        Quest.pickRandom();
                        break;
                    }
                    if(keyCode == 49)
                        HudRenderer.addCoin(Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                }
                break;
            }

            case 3:
                if(type == 3 && keyCode == 15 || type == 0 && keyedit == 53)
                {
                    DialogTransition.finish();
                    setState(4);
                }
                break;

            case 4:
                if(type == 3 && keyCode == 15 || type == 0 && keyedit == 53)
                {
                    DialogTransition.finish();
                    setState(5);
                }
                break;

            case 5:
                ScoreScreen.keyPressed(keyCode, type);
                break;

            case 7:
                if(keyup2)
                    setState(8);
                break;

            case 8:
            case 10:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 25:
                if(keyup2)
                {
                    DialogTransition.finish();
                    setState(2);
                }
                break;

            case 9:
            case 21:
            case 24:
                if(keyup2)
                {
                    DialogTransition.finish();
                    setState(4);
                }
                break;

            case 11:
            case 13:
            case 14:
            case 15:
                if(keyup2)
                {
                    DialogTransition.finish();
                    setState(12);
                }
                break;

            case 12:
            {
                if(type == 3 && keyCode == 9)
                {
                    SpriteOverlay.clear();
                    begin();
                    break;
                }
                boolean funcKey = type == 0 && keyedit == 53;
                boolean skillKey = type == 3 && keyCode == StageProgress.getStageSkillCommand(StageProgress.getCurrentStage());
                // In state 12 the confirm key opens dialog 13 on every stage but 1. On stage 1 it
                // falls through to the skill branch instead.
                if(StageProgress.getCurrentStage() != 1 && funcKey)
                {
                    setState(13);
                    break;
                }
                battleView.handleKey(type, keyedit);
                if(!funcKey && !skillKey)
                {
                    if(type == 0)
                    {
                        if(keyedit == 50)
                        {
                            // Unlike state 2, switching here moves exactly one stage with
                            // wrap-around and does not check whether the stage is unlocked.
                            int nextStageIndex = StageProgress.getCurrentStage();
                            if(++nextStageIndex >= 5)
                                nextStageIndex = 0;
                            StageProgress.setCurrentStage(nextStageIndex);
                            battleView.setCompanion(StageProgress.getStageCompanionType(nextStageIndex), 100, 7);
                            updateCommands();
                        } else
                        if(keyedit == 56)
                        {
                            int prevStageIndex = StageProgress.getCurrentStage();
                            if(--prevStageIndex < 0)
                                prevStageIndex = 4;
                            StageProgress.setCurrentStage(prevStageIndex);
                            battleView.setCompanion(StageProgress.getStageCompanionType(prevStageIndex), 100, 7);
                            updateCommands();
                        }
                        // Reaching stage 1 for the first time in a round opens dialog 14. The flag
                        // is cleared again in restartStage.
                        if(!firstBattleDone && StageProgress.getCurrentStage() == 1)
                        {
                            firstBattleDone = true;
                            setState(14);
                        }
                    }
                    break;
                }
                // In state 12 a skill needs only a ready view. No coin cost is checked or spent.
                int skillEffect = StageProgress.getStageSkillEffect(StageProgress.getCurrentStage());
                if(battleView.isReady())
                {
                    battleView.sendCommand(skillEffect);
                    updateCommands();
                    Quest.addProgress(8);
                    Quest.addProgress(9);
                    Quest.addProgress(10);
                    IntroAnimation.start(StageProgress.getStageIntroId(StageProgress.getCurrentStage()));
                }
                break;
            }
            }
            // After the state handling, key 48 of type 0 toggles the debug key animation that
            // update plays. Turning it on starts the animation, and turning it off lets the
            // current cycle end at step 3.
            if(keyCode == 48 && type == 0)
            {
                if(cheatActive)
                {
                    cheatToggle = !cheatToggle;
                    if(cheatToggle)
                        animating = true;
                }
                return;
            }
            break;
        }

        case 33:
            DialogTransition.pointerPressed(keyCode, type);
            StageMap.onKey(keyCode, type, keyedit);
            return;

        case 34:
            Stage.onKey(keyCode, type);
            return;

        case 35:
            Quest.onKey(keyCode, type);
            return;

        case 36:
            StageController.onKeyEvent(keyCode, type);
            return;

        case 37:
            LevelSelectScreen.handleKey(keyCode, type);
            return;

        default:
            break;
        }
    }

    /**
     * Reports whether the menu item with id errorCode is enabled, and ids outside 38 to 50 are
     * disabled. Items 48 and 49 depend on whether the StageMap result is above 6. For example,
     * result 7 disables 48 unless unlocked is set and enables 49, while result 5 enables 48 and
     * disables 49.
     */
    public final boolean canMove(int errorCode)
    {
        switch(errorCode)
        {
        default:
            return false;

        case 50:
            return true;

        case 49:
            if(StageMap.getResult() <= 6)
                return false;
            else
                return true;

        case 48:
            if(StageMap.getResult() <= 6)
                return true;
            else
                return unlocked;

        case 47:
            return StringTable.isEnabled();

        case 46:
            if(Quest.allComplete() && StageController.isEnabled())
                return true;
            else
                return false;

        case 45:
            if(Stage.isEnabled())
                return true;
            else
                return false;

        case 44:
            return false;

        case 43:
            if(menuPanel.isUnlocked(5))
                return true;
            else
                return false;

        case 42:
            if(menuPanel.isUnlocked(3))
                return true;
            else
                return false;

        case 41:
            return false;

        case 40:
            return true;

        case 39:
            if(canContinue)
                return true;
            else
                return false;

        case 38:
            return false;
        }
    }

    /**
     * Runs each frame for a form screen. On screens 17 to 19, pending message and result flags
     * become one new form item each, and the flags are cleared so each text is added once. The
     * backdrop, the form and, on screen 0, the debug popup are then painted.
     */
    public final void drawOverlay(int errorCode, Graphics canvasGraphics, Form form)
    {
        if(errorCode == 18 || errorCode == 17 || errorCode == 19)
        {
            if(errorCode == 18)
            {
                // While a payment is busy, the status text changes with time. Once more than 300
                // ms have passed since lastSendTime, the time is stored and the longer text is
                // used, and between those moments the shorter one is used.
                if(payment.isBusy())
                    if(System.currentTimeMillis() - lastSendTime > 300L)
                    {
                        lastSendTime = System.currentTimeMillis();
                        message = "\u6b63\u5728\u53d1\u9001..";
                        showMessage = true;
                    } else
                    {
                        message = "\u6b63\u5728\u53d1\u9001.";
                        showMessage = true;
                    }
                // isSending is true when the content fits or is scrolled to its end, and update
                // rebuilds the soft keys when that changes.
                if(form.contentHeight > form.scrollOffset + form.viewHeight)
                    isSending = false;
                else
                    isSending = true;
            }
            if(showMessage)
            {
                showMessage = false;
                form.addImageItem(0, 1, message, null, 0);
                form.layout(Platform.getWidth(), Platform.getHeight());
            }
            if(showResult)
            {
                showResult = false;
                String name = "";
                // Screen 18 shows the formatted purchase count, using a different text in SMS
                // mode, and screen 19 shows the computed upload score.
                if(errorCode == 18)
                    name = Platform.format(Platform.getText(FeeConfig.smsMode ? 2 : 3), new String[] {
                        (new StringBuffer()).append(payment.getCounts()[FeeConfig.productIndex - 1]).toString()
                    });
                if(errorCode == 19)
                    name = Platform.format(Platform.getText(12), new String[] {
                        Integer.toString(score)
                    });
                form.addImageItem(0, 1, name, null, 0);
                form.layout(Platform.getWidth(), Platform.getHeight());
            }
        }
        Backdrop.drawBackdrop(canvasGraphics);
        form.paintAt(canvasGraphics, 0, 0);
        if(errorCode == 0 && popup != null)
            popup.paintAt(canvasGraphics, 0, 0);
    }

    /**
     * Handles a menu command id. Most cases return at once, and the few that break do nothing more
     * after the switch.
     */
    public final void onCommand(int command)
    {
        switch(command)
        {
        default:
            break;

        case 1:
            soundOn = true;
            saveSettings();
            return;

        case 3:
            try
            {
                // Opens the address in the GameCenterUrl application property through
                // platformRequest. Any exception is only printed.
                DChocMIDlet.getInstance().platformRequest(DChocMIDlet.getInstance().getAppProperty("GameCenterUrl"));
            }
            catch(Exception e)
            {
                e.printStackTrace();
                System.out.println("Opne QQcenter error");
            }
            return;

        case 4:
        case 29:
            qqCenter.open();
            return;

        case 5:
            return;

        case 6:
            soundRequested = true;
            return;

        case 7:
        case 27:
        case 32:
            // Exiting is only flagged on the midlet here. No cleanup is done in this method.
            DChocMIDlet.getInstance().exiting = true;
            return;

        case 8:
        {
            // The map result selects one of the hundred resourceIds, whether its reward is still
            // unfound, and a one-based stage number. For example, result 0 passes resourceIds[0],
            // true if its reward has not been found, and 1.
            int stage = StageMap.getResult();
            battleView.setStage(resourceIds[stage], !StageMap.isRewardFound(stage), stage + 1);
            return;
        }

        case 10:
            // A purchase is sent only when the product is locked, no payment is busy and tries
            // remain. SMS mode sends paymentCode to paymentPort, and otherwise an order is placed.
            // lastSendTime starts the busy-text timing in drawOverlay.
            if(!unlocked && !payment.isBusy() && payment.getCounts()[FeeConfig.productIndex - 1] < maxTries)
            {
                if(FeeConfig.smsMode)
                    payment.sendSms(paymentPort, paymentCode);
                else
                    payment.sendOrder(2, "01", "01");
                lastSendTime = System.currentTimeMillis();
                message = "\u6b63\u5728\u53d1\u9001.";
                showMessage = true;
                Platform.clearCommands();
                Platform.setSoftKey(5, 0);
                return;
            }
            break;

        case 14:
            battleView.cancelCharge();
            // needsReload makes the next restartStage keep the round and makes getNodeSteps report
            // no battle loading for screen 28.
            needsReload = true;
            return;

        case 15:
        case 23:
        {
            // Command 23 reads option 0 and command 15 reads option 1, matching where applyFrame
            // puts the sound flag for menus 3 and 9.
            int location = command == 23 ? 0 : 1;
            int selectedMenuId = menu.getOptionValue(location);
            applyVolume(selectedMenuId != 0);
            Platform.playMusic(0x20001, 1);
            return;
        }

        case 16:
        case 24:
            return;

        case 17:
            saveProgress();
            break;

        case 18:
            needsReload = true;
            battleView.startLevel();
            restartStage();
            return;

        case 19:
            // With uploadState 1 the score is submitted, a text is shown and commands 44 and 11
            // are relabelled, moving to 3. State 3 restores the labels, submits again and returns
            // to 1. State 2 only moves to 3, and state 4 opens more content.
            switch(uploadState)
            {
            case 1:
                if(qqCenter.client.getUserInfo() != null && qqCenter.client.getUserInfo().status == 1)
                    qqCenter.client.requestData(1002);
                message = "\u79ef\u5206\u4e0a\u4f20\u5931\u8d25\uff01";
                showMessage = true;
                qqCenter.submitScore(score, "");
                uploadState = 3;
                Platform.setCommandLabel(44, "\u91cd\u65b0\u4e0a\u4f20", null);
                Platform.setCommandLabel(11, "\u53d6\u6d88\u4e0a\u4f20", null);
                return;

            case 2:
                uploadState = 3;
                return;

            case 3:
                Platform.setCommandLabel(44, "\u4e0a\u4f20\u79ef\u5206", null);
                Platform.setCommandLabel(11, "\u8fd4\u56de", null);
                if(qqCenter.client.getUserInfo() != null && qqCenter.client.getUserInfo().status == 1)
                    qqCenter.client.requestData(1002);
                qqCenter.submitScore(score, "");
                uploadState = 1;
                return;

            case 4:
                qqCenter.showMore();
                break;
            }
            return;

        case 20:
            switch (uploadState) 
            {
            case 1:
            	qqCenter.client.getUserInfo();
            	break;
            case 3:
            	qqCenter.client.getUserInfo();
            	break;
            case 4:
            	qqCenter.client.getUserInfo();
            	break;
            }
            // Whatever the upload state, command 20 restores the default labels of commands 44 and
            // 11.
            Platform.setCommandLabel(44, "\u4e0a\u4f20\u79ef\u5206", null);
            Platform.setCommandLabel(11, "\u8fd4\u56de", null);
            return;

        case 21:
            // Commands 21 and 22 set StringTable active to true and false respectively, and both
            // then disable it.
            StringTable.setActive(true);
            StringTable.disable();
            return;

        case 22:
            StringTable.setActive(false);
            StringTable.disable();
            return;

        case 25:
        case 26:
        {
            int selectedOption = menu.getOptionValue(3);
            StringTable.setActive(selectedOption != 0);
            return;
        }

        case 28:
            // Every module that saveProgress writes is reset, Stage and StageController are
            // enabled again, and the evolutiondata record is saved as null. The settings record is
            // left untouched.
            Quest.resetProgress();
            StageMap.reset();
            StageProgress.resetProgress();
            StringTable.reset();
            HudRenderer.reset();
            Stage.enable();
            StageController.enable();
            Platform.saveRecord("evolutiondata", null, 1);
            return;

        case 30:
            applyVolume(true);
            return;

        case 31:
            applyVolume(false);
            return;
        }
    }

    /**
     * Returns the text for a form item. Two items carry formatted values, menu 2 maps its first
     * slot to text 30 in hard mode, and menu 0 gives the panel name or null for some slots. Every
     * other item comes from Platform.getText(itemIndex).
     */
    public final String getLabel(int context, int itemIndex, int fallbackAlign)
    {
        if(context == 19 && itemIndex == 12)
            return Platform.format(Platform.getText(12), new String[] {
                Integer.toString(score)
            });
        if(context == 18 && itemIndex == 3)
            return Platform.format(Platform.getText(FeeConfig.smsMode ? 2 : 3), new String[] {
                (new StringBuffer()).append(payment.getCounts()[FeeConfig.productIndex - 1]).toString()
            });
        if(context == 2)
        {
            if(fallbackAlign == 0 && isHard)
                itemIndex = 30;
        } else
        if(context == 0)
        {
            if(fallbackAlign == 0)
                return menuPanel.getName();
            if(fallbackAlign == 14)
                return null;
            if(fallbackAlign == 5)
                return null;
        }
        return Platform.getText(itemIndex);
    }

    /**
     * layoutType 1 switches menus 6 and 7 to the small font. layoutType 2 copies the current sound
     * and StringTable flags into the option controls of menus 3 and 9, where onCommand later reads
     * them back.
     */
    public final void applyFrame(int menuType, Form form, int layoutType)
    {
        if(layoutType == 0)
            return;
        if(layoutType == 1)
        {
            switch(menuType)
            {
            case 6:
            case 7:
                form.setFonts(null, fontSmall, fontSmall);
                break;
            }
            return;
        }
        if(layoutType == 2)
        {
            // Any non-zero sound level counts as on, which matches applyVolume setting either 3 or
            // 0.
            int flag = Platform.getSoundLevel() != 0 ? 1 : 0;
            switch(menuType)
            {
            case 3:
                form.setOptionValue(0, flag);
                form.setOptionValue(3, StringTable.getActive() ? 1 : 0);
                break;

            case 9:
                form.setOptionValue(1, flag);
                break;

            default:
                return;
            }
        }
    }

    public final boolean hasForm(int screen)
    {
        // Screens 7 and 8 have no form, and every other screen does.
        return screen != 7 && screen != 8;
    }

    public final boolean staysLoaded(int group, int inGroup)
    {
        // Only item 1 of groups 0 and 2 stays loaded.
        if(inGroup == 1)
            return group == 0 || group == 2;
        else
            return false;
    }

    /**
     * Returns how many loadGroup steps a group needs. Group 0 needs one step until tutorialSeen is
     * set. Group 4 reports 20 steps, of which loadGroup acts on 0 to 3.
     */
    public final int getGroupSteps(int group)
    {
        switch(group)
        {
        default:
            return 0;

        case 0:
            return tutorialSeen ? 0 : 1;

        case 2:
            return 1;

        case 3:
            return 5;

        case 4:
            return 20;
        }
    }

    public final void loadGroup(int group, int step)
    {
        switch(group)
        {
        default:
            break;

        case 0:
            if(!tutorialSeen)
                tutorialSeen = true;
            break;

        case 3:
            // Step 0 records whether panel entry 2 is unlocked, and step 1 resets the panel only
            // when it is.
            if(step == 0)
                canContinue = menuPanel.isUnlocked(2);
            else
            if(step == 1)
            {
                if(canContinue)
                    menuPanel.reset();
            }
            break;

        case 4:
            if(step == 0)
            {
            	// The three splash frames are rebuilt on every load of group 4, and
            	// releaseGroup(4) drops them again.
            	frames = new Image[3];
                frames[0] = Image.createImage(Platform.loadImage(65637));
                frames[1] = Image.createImage(Platform.loadImage(65638));
                frames[2] = Image.createImage(Platform.loadImage(65639));
            } else
            if(step == 1)
            {
                // The splash image is loaded only once. releaseGroup(4) drops it together with the
                // frames.
                if(splashImage == null)
                   splashImage = Platform.loadImage(65640);
            } else
            if(step == 2)
                Bulletin.load();
            else
            if(step == 3)
            {
                // textImages is built once and then kept. With a single entry in itemIds, it holds
                // one animation, which drawLoading uses as index 0.
                if(textImages == null)
                {
                    int imageCount = itemIds.length;
                    textImages = new FrameAnimation[imageCount];
                    for(int imageIndex = 0; imageIndex < imageCount; imageIndex++)
                        textImages[imageIndex] = new FrameAnimation(Assets.load(itemIds[imageIndex], true), false);

                }
                hintText = Platform.getText(84);
            }
            break;
        }
    }

    /**
     * After the group's own modules are released, releaseAll on the shared Resources instance runs
     * whatever the group number.
     */
    public final void releaseGroup(int group)
    {
        switch(group)
        {
        default:
            break;

        case 0:
            // Clearing tutorialSeen makes getGroupSteps report one step for group 0 again.
            tutorialSeen = false;
            Quest.unload();
            break;

        case 2:
            Hud.release();
            ScoreScreen.release();
            if(battleView != null)
                battleView.release();
            break;

        case 4:
        	frames = null;
        	splashImage = null;
            break;

        case 5:
            Stage.unload();
            break;

        case 6:
            StageController.release();
            break;

        case 7:
            StageMap.release();
            break;
        }
        Resources.getInstance().releaseAll();
    }

    /**
     * Screen 28 needs 117 steps. Steps 0 to 4 set up the HUD, intro, dialog and score screen, and
     * steps 5 to 116 feed battleView.loadPhase phases 0 to 111. With needsReload set it needs
     * none, so the current battle is kept.
     */
    public final int getNodeSteps(int screen)
    {
        switch(screen)
        {
        default:
            return 0;

        case 22:
        case 23:
        case 24:
        case 27:
            return 100;

        case 28:
            return needsReload ? 0 : 117;

        case 33:
            return 15;

        case 34:
            return 3;

        case 35:
            return 6;

        case 36:
            return 3;

        case 37:
            return 7;
        }
    }

    public final void setLoading(boolean loading)
    {
        // When loading ends the midlet timer is reset, so the load time is not counted as frame
        // time. When it starts, music and audio stop and currentSoundId is forgotten.
        if(!loading)
        {
            DChocMIDlet.getInstance().resetTimer();
            return;
        } else
        {
            Platform.stopMusic();
            Platform.resetAudio();
            currentSoundId = -1;
            return;
        }
    }

    public final void loadNode(int screen, int position)
    {
        switch(screen)
        {
        default:
            break;

        case 22:
        case 27:
            if(position == 1)
            {
            	menuPanel.isUnlocked(4);
                menuPanel.reset();
            }
            break;

        case 23:
        case 24:
            if(position == 1)
                StageController2.loadLevel(soundRequested);
            break;

        case 28:
            if(position == 0)
            {
                Resources.getInstance().releaseAll();
                Hud.init();
            } else
            if(position == 1)
                IntroAnimation.loadSprites();
            else
            if(position == 2)
                DialogTransition.init(bodyFont);
            else
            if(position == 3)
                ScoreScreen.init(bodyFont);
            else
            if(position == 4)
                return;
            else
            if(!needsReload && position >= 5)
            {
                battleView.loadPhase(position - 5);
                // Phase 111 is the last of the 117 steps, so the level starts and the HUD segments
                // are set only once loading is complete.
                if(position - 5 == 111)
                {
                    battleView.startLevel();
                    Hud.setSegments(battleView.getLimit());
                }
            }
            break;

        case 33:
            StageMap.initStage(position, bodyFont);
            break;

        case 34:
            Stage.load(position, bodyFont);
            break;

        case 35:
            Quest.load(position, bodyFont);
            break;

        case 36:
            StageController.init(position, bodyFont);
            break;

        case 37:
            LevelSelectScreen.init(position, headerFont, footerFont);
            break;
        }
    }

    /**
     * Leaving screen 34 saves progress. Leaving 13 saves progress and then, by falling through,
     * settings, while leaving 10 saves settings only.
     */
    public final void leave(int screen)
    {
        switch(screen)
        {
        case 34:
            saveProgress();
            break;

        case 13:
        	saveProgress();
            // fall through
        case 10:
        	saveSettings();
            break;

        default:
            break;
        }
    }

    private static void applyVolume(boolean enabled)
    {
        // Music and effects share one level, 3 when on and 0 when off.
        int level = enabled ? 3 : 0;
        Platform.setMusicLevel(level);
        Platform.setEffectLevel(level);
    }

    /**
     * Picks the music id for the screen and plays it looped, with -1 as the loop count, only if it
     * differs from the one already playing. Unlisted screens stop the music. While pendingExit is
     * set, screens 24 and 5, and leaving from 24, keep whatever is playing.
     */
    private void updateSound(int screen)
    {
        if(pendingExit && (screen == 24 || lastScreen == 24 || screen == 5))
        {
            return;
        }
        int soundId = -1;
        switch(screen)
        {
        default:
            break;

        case 28:
        case 33:
            // Screen 28 plays the ending track when StageMap reports the ending. Otherwise it and
            // screen 33 use the music of the last stage.
            if(screen == 28 && StageMap.isEnding())
                soundId = 0x20007;
            else
                soundId = StageProgress.getStageMusicId(StageMap.getLastStage());
            break;

        case 0:
        case 1:
        case 2:
        case 4:
        case 13:
        case 14:
        case 34:
        case 35:
        case 36:
        case 37:
            soundId = 131072;
            break;
        }
        if(soundId == -1)
            Platform.stopMusic();
        else
        if(soundId != currentSoundId)
            Platform.playMusic(soundId, -1);
        currentSoundId = soundId;
    }

    private void saveSettings()
    {
        // Only bytes 3 and 4 are filled, and the first three stay zero. The constructor reads the
        // same two offsets.
        byte data[] = new byte[5];
        data[3] = soundOn ? (byte)1 : 0;
        data[4] = StringTable.active ? (byte)1 : 0;
        Platform.saveRecord("evolutionsettings", data, 1);
    }

    private void saveProgress()
    {
        // progress made in the debug mode is never stored
        if(cheatActive)
            return;
        // The write order must match the constructor's read order. On an IOException the record is
        // not written, so the previous save stays.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            Quest.writeState(dataStream);
            StageMap.save(dataStream);
            StageProgress.writeState(dataStream);
            StringTable.writeState(dataStream);
            HudRenderer.writeState(dataStream);
            Stage.writeState(dataStream);
            StageController.writeState(dataStream);
            dataStream.close();
            Platform.saveRecord("evolutiondata", byteStream.toByteArray(), 0);
        }
        catch(IOException _ex) { }
    }

    public final void end()
    {
        // Only sets a flag, and update acts on it at the start of its next frame.
        resumeRequested = true;
    }

    /**
     * Filters items while setupPage and setupChoice build a form, and ids not listed are visible.
     * On menu 0, item 1 appears with a save and sound off, and item 8 with a save and sound on, so
     * at most one of them shows.
     */
    private boolean isItemVisible(int parentId, int itemId)
    {
        switch(parentId)
        {
        default:
            break;

        case 0:
            if(itemId == 3)
                return true;
            if(itemId == 10)
                return true;
            if(itemId == 11)
                return true;
            if(itemId == 4)
                return true;
            if(itemId == 9)
                return false;
            if(itemId == 1)
                return hasSave && !soundOn;
            if(itemId == 8)
                return hasSave && soundOn;
            if(itemId == 5)
                return false;
            if(itemId == 0)
                return menuPanel.getName() != null;
            if(itemId == 14)
                return false;
            if(itemId == 12)
                return false;
            break;

        case 3:
            if(itemId == 0)
                return true;
            if(itemId == 1)
                return false;
            if(itemId == 2)
                return false;
            if(itemId == 4)
                return false;
            break;

        case 9:
            if(itemId == 2)
                return true;
            if(itemId == 1)
                return true;
            if(itemId == 3)
                return false;
            break;
        }
        return true;
    }

    public final void configureForm(Form form, int mode, int capacity, int textFlags)
    {
        form.configure(mode, capacity, textFlags);
    }

    public final void setSpriteTitle(Form form, String text, FrameAnimation sprite, int anchor)
    {
        // A sprite replaces the text title, and the text is passed only when no sprite is given.
        form.setTitle(sprite != null ? null : text, sprite, anchor);
    }

    public final void setImageTitle(Form form, String text, Image img, int anchor)
    {
        // As with sprite titles, an image replaces the text.
        form.showMessage(img != null ? null : text,  img, anchor);
    }

    public final void setSlot(Form form, int itemId, int screenId)
    {
        form.setSoftKey(itemId, screenId);
    }

    public final void setupPage(int parentId, Form form, int itemId, int bgColor, String text, FrameAnimation img, Image images[], int delay)
    {
        if(!isItemVisible(parentId, itemId))
            return;
        // An animation item is added when img is given, and otherwise the item is built from the
        // images array.
        if(img != null)
            form.addItem(itemId, bgColor, text, img, delay);
        else
            form.addImageItem(itemId, bgColor, text, images, delay);
    }

    public final void setupChoice(int parentId, Form form, int itemId, String text, FrameAnimation sprite, Image images[], String choices[], FrameAnimation selectedImages, Image choiceImages[], int currentIndex)
    {
        if(!isItemVisible(parentId, itemId))
            return;
        // The animated choice form is used when either animation is given, and otherwise the
        // image-array form.
        if(sprite != null || selectedImages != null)         
        form.addChoice(itemId, text, sprite,
                    choices,selectedImages, currentIndex);
        else
        form.addImageChoice(itemId, text, images,       
                choices, choiceImages, currentIndex);
    }

    public final void setStyle(Form form, int style)
    {
        form.setStyle(style);
    }

    /**
     * Styles 4 and 5 are sized to their content and centred in the area above the command bar, and
     * other styles fill the whole screen. For example, 240x320 with a 20-pixel bar and a 200x100
     * form gives bounds (20, 100, 200, 100).
     */
    public final void finishFrame(Form form)
    {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int offsetX = 0;
        int offsetY = 0;
        boolean scale = form.getStyle() == 4 || form.getStyle() == 5;
        if(scale)
        {
            int areaWidth = Platform.getWidth();
            int areaHeight = Platform.getHeight() - Platform.getCommandBarHeight();
            int formWidth = form.measureWidth(areaWidth);
            int formHeight = form.measureHeight(formWidth, areaHeight);
            width = formWidth;
            height = formHeight;
            offsetX = areaWidth - width >> 1;
            offsetY = areaHeight - height >> 1;
        }
        form.setBounds(offsetX, offsetY, width, height);
    }

    public final boolean isRemembered(int screen)
    {
        // Screens 6, 7, 20 and 21 are not remembered, and every other screen is.
        return screen != 6 && screen != 7 &&  screen != 20 && screen != 21;
    }

    /**
     * Has two looks. Once group 4 has built textImages and the menu id is not 6, the image is
     * revealed under a moving clip with the hint text. Otherwise a plain outlined progress bar is
     * drawn.
     */
    public final void drawLoading(Graphics canvasGraphics, int progress)
    {
        int width;
        int centerX = (width = Platform.getWidth()) >> 1;
        int height;
        int centerY = (height = Platform.getHeight()) >> 1;
        int offsetY = height / 3;
        if(textImages != null && menuId != 6)
        {
            canvasGraphics.setColor(0x010101);
            canvasGraphics.fillRect(0, 0, width, height);
            FrameAnimation image = textImages[0];
            // The caller's clip is saved here and restored after drawing, so the reveal clip does
            // not affect later painting.
            int prevClipX = canvasGraphics.getClipX();
            int prevClipY = canvasGraphics.getClipY();
            int prevClipW = canvasGraphics.getClipWidth();
            int prevClipH = canvasGraphics.getClipHeight();
            // The clip top moves as progress grows. At progress 0 it is offsetY plus half the image
            // height, at 50 it is offsetY, and beyond 50 it rises above that.
            canvasGraphics.setClip(0, offsetY + image.getHeight() * (50 - progress) / 100, width, height);
            image.paintAt(canvasGraphics, centerX, centerY);
            // Anchor 33 is HCENTER|BOTTOM, so the hint's bottom edge sits one line height above
            // the bottom of the screen.
            headerFont.drawText(canvasGraphics, hintText, centerX, height - headerFont.lineHeight(), 33);
            canvasGraphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
            return;
        }
        canvasGraphics.setColor(0xfefefe);
        canvasGraphics.fillRect(0, 0, width, height);
        // The bar height is a sixty-fourth of the screen height but at least 5. For example,
        // height 320 gives 5 and 480 gives 7. The bar starts a quarter of the width in and a third
        // of the height above the bottom.
        int barHeight = Math.max(height >> 6, 5);
        int barX = centerX - (centerX >> 1);
        int barY = height - offsetY;
        // At progress 100 the fill is centerX - 4 wide, which fits inside the outline of width
        // centerX with a 2-pixel margin on each side.
        int barWidth = (centerX - 4) * progress / 100;
        canvasGraphics.setColor(0);
        canvasGraphics.drawRect(barX, barY, centerX - 1, barHeight - 1);
        canvasGraphics.fillRect(barX + 2, barY + 2, barWidth, barHeight - 4);
    }

    /**
     * With needsReload set, the current round is kept and only commands are refreshed. Otherwise
     * every one-time dialog flag is cleared, the opening menu starts, and the current stage falls
     * to the nearest unlocked stage at or below the saved one, or to stage 0 when the result-0 map
     * is shown.
     */
    private final void restartStage()
    {
        if(needsReload)
        {
            needsReload = false;
            updateCommands();
            return;
        }
        firstBattleDone = false;
        secondBattleDone = false;
        thirdBattleDone = false;
        fourthBattleDone = false;
        fifthBattleDone = false;
        bonusDone = false;
        rewardClaimed = false;
        IntroAnimation.stop();
        DialogTransition.reset();
        setState(0);
        int stageIndex = StageProgress.getCurrentStage();
        if(!StageMap.isResultShown() || StageMap.getResult() != 0)
        {
            // fall back to the nearest unlocked stage
            for(; !StageProgress.isStageUnlocked(stageIndex); stageIndex--) { }
        } else
        {
            stageIndex = 0;
        }
        StageProgress.setCurrentStage(stageIndex);
        battleView.setCompanion(StageProgress.getStageCompanionType(stageIndex), 100, 7);
    }

    /**
     * Every pass resets stateTimer, stores the state, rebuilds commands and clears the view's
     * keys. State 4 with no bulletin text moves on to state 5 through the loop rather than
     * recursion. State 3 with no map message recurses into setState(4). States 1, 2, 5, 6 and 12
     * only get the common part.
     */
    private final void setState(int s)
    {
    	for(;;){
        stateTimer = 0;
        state = s;
        updateCommands();
        battleView.clearKeys();
        switch(s)
        {
        case 0:
            Menu.start(0, 1100, null);
            return;

        case 3:
        {
            String text = StageMap.getMessage();
            StageMap.clearMessage();
            if(text != null)
            {
                DialogTransition.reset();
                DialogTransition.selectSprite(StageMap.getLastStage());
                DialogTransition.setTitle(text);
                return;
            }
            setState(4);
            return;
        }

        case 4:
        {
            String text = Bulletin.getText();
            Bulletin.clear();
            if(text != null)
            {
                // A bulletin being shown clears the StageMap last-level flag.
                if(StageMap.lastLevelInStage)
                    StageMap.lastLevelInStage = false;
                DialogTransition.reset();
                DialogTransition.selectSprite(StageMap.getLastStage());
                DialogTransition.setTitle(text);
                return;
            }
            s = 5;
            continue;
        }

        case 7:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(205));
            return;

        case 8:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(206));
            return;

        case 9:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(207));
            return;

        case 10:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(208));
            return;

        case 11:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(209));
            return;

        case 13:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(210));
            return;

        case 14:
            DialogTransition.reset();
            DialogTransition.selectSprite(1);
            DialogTransition.setTitle(Platform.getText(211));
            return;

        case 15:
            DialogTransition.reset();
            DialogTransition.selectSprite(1);
            DialogTransition.setTitle(Platform.getText(212));
            return;

        case 16:
            DialogTransition.reset();
            DialogTransition.selectSprite(StageMap.getLastStage());
            DialogTransition.setTitle(Platform.getText(214));
            return;

        case 17:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(215));
            return;

        case 18:
            DialogTransition.reset();
            DialogTransition.selectSprite(2);
            DialogTransition.setTitle(Platform.getText(216));
            return;

        case 19:
            DialogTransition.reset();
            DialogTransition.selectSprite(3);
            DialogTransition.setTitle(Platform.getText(217));
            return;

        case 20:
            DialogTransition.reset();
            DialogTransition.selectSprite(4);
            DialogTransition.setTitle(Platform.getText(218));
            return;

        case 21:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(219));
            return;

        case 22:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(220));
            return;

        case 23:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(221));
            return;

        case 24:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(222));
            return;

        case 25:
            DialogTransition.reset();
            DialogTransition.selectSprite(0);
            DialogTransition.setTitle(Platform.getText(230));
            return;

        default:
            return;
        }
    	}
    }

    /**
     * Maps a value out of 1000 to the range 0 to 1024 by shifting left by 10 and dividing by 1000,
     * then clamping. For example, 250 gives 256, 1200 gives 1024 and -5 gives 0.
     */
    private static final int toScaledWidth(int fraction)
    {
        int width;
        if((width = (fraction << 10) / 1000) < 0)
            width = 0;
        else
        if(width > 1024)
            width = 1024;
        return width;
    }

    /**
     * Scores below 333 give 1, 333 to 665 give 2, and 666 or more give 3. Level 4 overrides all of
     * these while the hole is timed.
     */
    private final int getRankLevel(int score)
    {
        if(battleView.isTimed())
            return 4;
        if(score >= 666)
            return 3;
        return score < 333 ? 1 : 2;
    }

    /**
     * Clears all soft keys and the overlay, then rebuilds them from state. Dialog states get
     * confirm key 15 and a prompt overlay, play states 2 and 12 get key 9 and possibly the skill
     * key, and score state 5 resets the score input.
     */
    private final void updateCommands()
    {
        Platform.clearCommands();
        SpriteOverlay.clear();
        switch(state)
        {
        default:
            break;

        case 1:
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            Platform.setSoftKey(15, 0);
            SpriteOverlay.show(35, Resources.getInstance().loadAnimation(393293));
            return;

        case 2:
        {
            Platform.setSoftKey(9, 0);
            int stageIndex = StageProgress.getCurrentStage();
            // In state 2 the skill key appears only when the coins cover the current stage's cost.
            // In state 12 it appears only on stage 1 with no coin check, and in both cases
            // showSkill also needs rewardClaimed.
            if(HudRenderer.getCoins() >= StageProgress.getStageSkillCost(stageIndex))
            {
                System.out.println("\u6280\u80fd\u533a.......");
                showSkill(stageIndex);
                return;
            }
            break;
        }

        case 5:
            ScoreScreen.resetInput();
            break;

        case 12:
            Platform.setSoftKey(9, 0);
            if(StageProgress.getCurrentStage() == 1)
            {
                System.out.println("\u6280\u80fd\u533a.......22222222222222");
                showSkill(1);
                return;
            }
            break;
        }
    }

    private final void showSkill(int stageIndex)
    {
        // The skill command and its name overlay are added only on frames where the battle view
        // reported result 4.
        if(!rewardClaimed)
            return;
        Platform.setSoftKey(StageProgress.getStageSkillCommand(stageIndex), 0);
        SpriteOverlay.show(StageProgress.getStageSkillNameId(stageIndex), Resources.getInstance().loadAnimation(393292));
    }

    /**
     * Receives battle events. Index 0 adds a coin at the object's screen position, 1 marks the map
     * reward found, and 2 and 3 may open one-time dialogs. Index 4 scores the finished round, 5
     * refills the HUD by 10 and 6 ends with score screen mode 4.
     */
    public final void onDialogResult(int index, GameObject obj)
    {
        switch(index)
        {
        case 0:
            HudRenderer.addCoin(obj.screenX(), obj.screenY());
            Quest.addProgress(16);
            Quest.addProgress(17);
            updateCommands();
            return;

        case 1:
            StageMap.markRewardFound(StageMap.getResult());
            Quest.addProgress(0);
            Quest.addProgress(1);
            Quest.addProgress(2);
            return;

        case 2:
            Quest.addProgress(14);
            Quest.addProgress(15);
            if(state == 12)
            {
                setState(15);
                return;
            }
            break;

        case 3:
            if(StageMap.isResultShown() && StageMap.getResult() == 0)
            {
                setState(10);
            } else
            if(StageMap.isResultShown() && StageMap.getResult() == 1 && state == 12 && obj.stateStartTime < 49000)
            {
                setState(16);
            } else
            if(!bonusDone && StageMap.isResultShown() && StageMap.getResult() == 2)
            {
                bonusDone = true;
                setState(23);
            }
            // Energy at or below zero ends the round with score screen mode 1, except while the
            // result-0 or result-1 map is shown.
            if(battleView.getEnergy() <= 0 && (!StageMap.isResultShown() || StageMap.getResult() >= 2))
            {
                battleView.sendCommand(10);
                ScoreScreen.start((short)0, false, 0, 0, 1);
                return;
            }            
            break;

        case 4:
        {
            int scoreInt;
            // The score is at least 1, even when the energy is zero or negative.
            if((scoreInt = battleView.getEnergy()) <= 0)
                scoreInt = 1;
            short accuracyLevel = StageMap.getGrade(StageMap.getResult());
            boolean holeInOne = battleView.getStrokes() == 1;
            // The earlier hole-in-one flag is read before markHoleInOne overwrites it, so the
            // quests fire only the first time.
            boolean holeInOneBefore = StageMap.isHoleInOne(StageMap.getResult());
            // The hole-in-one quests are marked done only the first time, before the hole in one
            // is stored.
            if(holeInOne && !holeInOneBefore)
            {
                Quest.addProgress(11);
                Quest.addProgress(12);
                Quest.addProgress(13);
            }
            StageMap.markHoleInOne(StageMap.getResult(), holeInOne);
            // Maps with result 0 or 1 store a fixed score of 1000 and open score screen mode 0
            // without a rank.
            if(StageMap.isResultShown() && StageMap.getResult() < 2)
            {
                StageMap.setScore(StageMap.getResult(), 1000);
                if(accuracyLevel != 1)
                    Quest.addProgress(18);
                battleView.sendCommand(9);
                ScoreScreen.start((short)0, false, 0, 0, 0);
                return;
            }
            short scoreIndex;
            // setScore returns the short kept as scoreIndex. A value of 1 sends commands 8 and 9
            // and may add quest 18, 2 sends 7 and 9, 3 sends 6 and 10, and any other value sends
            // 10 only.
            if((scoreIndex = StageMap.setScore(StageMap.getResult(), scoreInt)) == 1)
            {
                if(accuracyLevel != 1)
                    Quest.addProgress(18);
                battleView.sendCommand(8);
                battleView.sendCommand(9);
            } else
            if(scoreIndex == 2)
            {
                battleView.sendCommand(7);
                battleView.sendCommand(9);
            } else
            {
                if(scoreIndex == 3)
                    battleView.sendCommand(6);
                battleView.sendCommand(10);
            }
            ScoreScreen.start(scoreIndex, holeInOne, scoreInt, toScaledWidth(battleView.getEnergy()), getRankLevel(battleView.getEnergy()));
            return;
        }

        case 5:
            HudRenderer.refill(10);
            updateCommands();
            return;

        case 6:
            battleView.sendCommand(10);
            ScoreScreen.start((short)0, false, 0, 0, 4);
            break;

        default:
            break;
        }
    }

    /**
     * -1 shows a failure text. 1 increments the product's count and unlocks once it reaches
     * maxTries, and otherwise re-adds soft key 1 and asks drawOverlay to show the new count. The
     * counts are then saved.
     */
    public final void onPaymentResult(int index)
    {
        switch(index)
        {
        default:
            break;

        case -1:
            message = "\u53d1\u9001\u5931\u8d25,\u8bf7\u68c0\u67e5\u624b\u673a\u8bbe\u7f6e.";
            showMessage = true;
            break;

        case 1:
            payment.getCounts()[FeeConfig.productIndex - 1]++;
            if(payment.getCounts()[FeeConfig.productIndex - 1] >= maxTries)
            {
                unlocked = true;
                message = Platform.getText(13);
                showMessage = true;
            } else
            {
                Platform.setSoftKey(1, 0);
                showResult = true;
            }
            payment.save();
            break;
        }
    }

    /**
     * For a successful operation, only operation 2 has an effect, setting uploadState 2 and
     * showing the returned text. For an unsuccessful one, 2 closes the center, relabels commands
     * and sets uploadState 4, and 3 builds the rank table from data.
     */
    public final void onNetworkResult(int operation, boolean success, String data)
    {
        String list = data;
        boolean finished = success;
        int step = operation;
        if(finished)
        {
            if(step != 1 && step != 6)
            {
                switch(step)
                {
                case 2:
                    uploadState = 2;
                    message = list;
                    showMessage = true;
                    break;

                default:
                    break;
                }
            }
            return;
        }
        switch(step)
        {
        default:
            break;

        case 2:
            qqCenter.close();
            Platform.setCommandLabel(44, "\u66f4\u591a\u6311\u6218", null);
            Platform.setCommandLabel(11, "\u8fd4\u56de\u6e38\u620f", null);
            uploadState = 4;
            message = list;
            showMessage = true;
            break;

        case 3:
            if(list != null && !list.equals(""))
            {
                // Entries are split on |#| and fields on |, and entries with fewer than two fields
                // are skipped. Each line holds the one-based position, field 0, padding and field
                // 1, and ends with a literal backslash followed by n rather than a newline
                // character.
                String srcStrArray[] = StringUtils.split(list, "|#|");
                String rank = "";
                String key = "\u6392\u540d   \u5206\u6570         QQ\u6635\u79f0\\n";
                for(int i = 0; i < srcStrArray.length; i++)
                {
                    String tempStrArray[];
                    if((tempStrArray = StringUtils.split(srcStrArray[i], "|")).length > 1)
                    {
                        // Positions up to 11 use four spaces before the score and later positions
                        // two, so the column stays aligned when the position gains a digit.
                        if(i <= 10)
                            rank = (new StringBuffer()).append(rank).append(i + 1).append("    ").append(tempStrArray[0]).toString();
                        else
                            rank = (new StringBuffer()).append(rank).append(i + 1).append("  ").append(tempStrArray[0]).toString();
                        // pad the name column before the nickname
                        for(int spaceNum = (12 - rank.length()) * 2; spaceNum >= 0; spaceNum--)
                            rank = (new StringBuffer()).append(rank).append(" ").toString();

                        // Nicknames longer than five characters are cut to five and followed by
                        // two dots.
                        if(tempStrArray[1].length() > 5)
                            tempStrArray[1] = (new StringBuffer()).append(tempStrArray[1].substring(0, 5)).append("..").toString();
                        key = (new StringBuffer()).append(key).append(rank).append(tempStrArray[1]).append("\\n").toString();
                        rank = "";
                    }
                }
                rankText = key;
                return;
            }
            rankText = "\u65e0\u6392\u884c\u699c\u6570\u636e";
            showMessage = true;
            return;

        case 4:
            return;
        }
    }

    private QQCenter qqCenter;
    /**
     * Dialog or play state of screen 28, changed only through setState.
     */
    private int state;
    private int stateTimer;
    /**
     * The last battle view result seen, so that commands are rebuilt only when it changes.
     */
    private int lastViewResult;
    /**
     * One-time dialog flags for the round, all cleared in restartStage.
     */
    private boolean firstBattleDone;
    private boolean secondBattleDone;
    private boolean thirdBattleDone;
    private boolean fourthBattleDone;
    private boolean fifthBattleDone;
    private boolean bonusDone;
    private boolean rewardClaimed;
    /**
     * Set by commands 14 and 18, and cleared by the next restartStage.
     */
    private boolean needsReload;
    /**
     * Ten mapped key codes that keyHistory must match, oldest first, to switch on the debug mode.
     */
    private static final int secretKeys[] = {
        55, 56, 54, 51, 50, 50, 52, 51, 50, 56
    };
    private int keyHistory[];
    /**
     * Total count of type-0 presses recorded. Taken modulo the sequence length, it gives the next
     * write slot.
     */
    private int keyIndex;
    private boolean cheatActive;
    private int animTick;
    private int animStep;
    private boolean cheatToggle;
    private boolean animating;
    private boolean backPressed;
    private boolean pendingReset;
    private boolean canContinue;
    private boolean resumeRequested;
    /**
     * Static, so the last screen id stays readable without this instance.
     */
    static int lastMenuId;
    private int lastScreen;
    /**
     * Set when the controller screens end with result 1, and used to keep music unchanged around
     * screen 24.
     */
    private boolean pendingExit;
    private static TextStyle headerFont;
    private static TextStyle bodyFont;
    private static TextStyle footerFont;
    private TextStyle fontSmall;
    private boolean hasSave;
    private Panel menuPanel;
    private boolean tutorialSeen;
    private FrameAnimation textImages[];
    private String hintText;
    /**
     * -1 means no music is playing, which forces the next updateSound to start its track.
     */
    private int currentSoundId;
    private boolean isHard;
    private boolean showMessage;
    private boolean showResult;
    private Payment payment;
    private static final int itemIds[] = {
        393251
    };
    /**
     * Indexed by the StageMap result in command 8, so results 0 to 99 are covered.
     */
    private static final int resourceIds[] = {
        65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544, 65545, 65546,
        65547, 65548, 65549, 65550, 65551, 65552, 65553, 65554, 65555, 65556,
        65557, 65558, 65559, 65560, 65561, 65562, 65563, 65564, 65565, 65566,
        65567, 65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576,
        65577, 65578, 65579, 65580, 65581, 65582, 65583, 65584, 65585, 65586,
        65587, 65588, 65589, 65590, 65591, 65592, 65593, 65594, 65595, 65596,
        65597, 65598, 65599, 65600, 65601, 65602, 65603, 65604, 65605, 65606,
        65607, 65608, 65609, 65610, 65611, 65612, 65613, 65614, 65615, 65616,
        65617, 65618, 65619, 65620, 65621, 65622, 65623, 65624, 65625, 65626,
        65627, 65628, 65629, 65630, 65631, 65632, 65633, 65634, 65635, 65636
    };
    /**
     * Static, and overwritten by each construction from the FeeMode property.
     */
    private static int startMode;
    private Form menu;
    private String message;
    private boolean soundOn;
    /**
     * 1 means ready to upload, 2 means the upload succeeded, 3 means a retry is offered and 4
     * means the upload failed with more content offered.
     */
    private int uploadState;
    private int score;
    private boolean unlocked;
    /**
     * Purchase count at which the product becomes unlocked: 1 in SMS mode, otherwise 2.
     */
    private int maxTries;
    private boolean soundRequested;
    private String paymentPort;
    private String paymentCode;
    private String serviceNumber;
    private int textSize;
    /**
     * isSending is set by drawOverlay from the scroll position, and wasSending is the copy update
     * compares it against.
     */
    private boolean isSending;
    private boolean wasSending;
    private long lastSendTime;
    private String rankText;
    private ScrollableMenu battleView;
    private int menuId;
    private boolean ready;
    private Image splashImage;
    private int splashTimer;
    private Form popup;
    /**
     * Milliseconds left before the debug popup is released, counted down in update.
     */
    private int popupTimer;
    private Image frames[];
}
