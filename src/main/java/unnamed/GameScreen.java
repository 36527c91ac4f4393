/*
 * Runs the online screens as a state machine on the inherited state field. handleCommand turns
 * events into actions, mostly by showing the busy notice (state 45) and starting a ServerTask
 * tagged with the event id. Each frame, update polls keys for the current state and paint draws
 * it. Message boxes wait in state 81, and confirming leads to name entry (83), to nextScreen
 * through state 4, or to fallbackState. The static historyStack and historyTop let the back key in
 * state 4 step back to earlier screens.
 */
package unnamed;

import com.iplay.jewelq23d.JewelQ23D;

import javax.microedition.lcdui.Graphics;

/**
 * Screen controller for the login, ranking and message-box states; it reacts to events in
 * handleCommand and to keys in update, and draws whichever state is active.
 */
public final class GameScreen extends GameBase
{

    /**
     * Set by the constructor, so it refers to the most recently created screen.
     */
    public static GameScreen instance;
    /**
     * Screen entered once the message box is dismissed; 31 opens name entry instead and a
     * negative value falls back to fallbackState.
     */
    public static int nextScreen;
    /**
     * State set when nextScreen is negative.
     */
    public static int fallbackState;

    /**
     * Chooses which field receives typed keys in state 83: true edits longBuffer (the top field,
     * up to 15 characters) and false edits shortBuffer (up to 10).
     */
    private boolean nameFocused = true;
    /**
     * Cursor blink phase, flipped every sixth update in state 83 and forced on when focus changes.
     */
    private boolean cursorVisible = false;
    private int blinkTimer = 0;

    public GameScreen()
    {
        instance = this;
    }

    public final void handleCommand(int eventId, int param)
    {
        // Base handling runs first for every event, and the cases below add this screen's
        // reaction.
        super.handleCommand(eventId, param);
        switch(eventId)
        {
        // Events without a case here get only the base handling.
        default:
            return;

        // Sets state directly rather than through setState and leaves only soft key 0 in slot 1.
        case 17:
            Engine.needsRedraw = true;
            state = param;
            GameKeyCanvas.clearSoftKeys();
            GameKeyCanvas.setSoftKey(0, 1);
            return;

        // Submits both text fields, the same request the confirm key sends from name entry.
        case 14:
            showBusyMessage();
            new ServerTask(eventId, longBuffer.toString(), shortBuffer.toString(), 0).start();
            return;

        case 12:
            showBusyMessage();
            new ServerTask(eventId, null, null, 0).start();
            return;

        // Makes no server request: the guest login is set up locally and the screen moves to state
        // 1.
        case 15:
            ServerTask.loginAsGuest();
            setState(1);
            return;

        case 19:
            showBusyMessage();
            new ServerTask(eventId, null, null, 0).start();
            GameKeyCanvas.clearSoftKeys();
            return;

        case 18:
            showBusyMessage();
            // The score of the last round goes out as the numeric argument.
            new ServerTask(eventId, null, null, LevelBoard.score).start();
            return;

        case 11:
            // Each slot takes four entries, starting at index 7: slot 2 reads sequence[15].
            lastSelectedSlot = sequence[7 + selectedIndex * 4 + 0];
            // Pushes sequence[0] so that the back key in state 4 can return to it later.
            historyTop++;
            historyStack[historyTop] = sequence[0];
            showBusyMessage();
            new ServerTask(eventId, null, null, param).start();
            return;

        case 10:
            // The URL is the lobby property followed by the main property from the application
            // descriptor, and the game quits right after opening it.
            StringBuffer lobbyUrl = new StringBuffer();
            lobbyUrl.append(JewelQ23D.instance.getAppProperty("PCS-Game-Lobby-URI"));
            lobbyUrl.append(JewelQ23D.instance.getAppProperty("PCS-Game-Main"));
            GameKeyCanvas.openUrl(lobbyUrl.toString());
            Engine.quit();
            return;
        }
    }

    /**
     * Opens the message box held in sharedBuffer and waits in state 81 until the confirm key is
     * pressed. stackOffset is subtracted from historyTop, so it drops that many history entries
     * first.
     */
    public static void showMessageBox(int closeState, int closeScreen, int stackOffset)
    {
        historyTop -= stackOffset;
        Engine.dialogOpen = true;
        // Uses the same rectangle as showBusyMessage, so both notices appear in one place.
        Engine.showMessage(25, 76, Engine.screenWidth - 50, Engine.screenHeight - 50, sharedBuffer, false, false, false);
        state = 81;
        nextScreen = closeScreen;
        fallbackState = closeState;
        GameKeyCanvas.setSoftKey(3, 0);
        Engine.needsRedraw = true;
        Engine.skipFrame = true;
    }

    public final void showBusyMessage()
    {
        // update in state 45 only calls super.update, so leaving this state is left to other code.
        setState(45);
        sharedBuffer.setLength(0);
        // Text 75 replaces whatever sharedBuffer held before.
        sharedBuffer.append(Engine.mainFont.getText(75));
        Engine.showMessage(25, 76, Engine.screenWidth - 50, Engine.screenHeight - 50, sharedBuffer, false, false, false);
        GameKeyCanvas.clearSoftKeys();
        Engine.needsRedraw = true;
    }

    public final void update()
    {
        // enter runs lazily on the first update rather than in the constructor.
        if(!initialized)
        {
            enter();
            initialized = true;
        }
        if(state == 81)
        {
            // handleSelection keeps running while the box is open, before the confirm key is
            // checked.
            Engine.handleSelection(false, false);
            if(GameKeyCanvas.isJustPressed(0x20010) != 0)
            {
                // 31 is tested before the general case, so it opens name entry (state 83) instead
                // of going through enterState.
                if(nextScreen == 31)
                {
                    Engine.needsRedraw = true;
                    Engine.skipFrame = true;
                    state = 83;
                    GameKeyCanvas.clearSoftKeys();
                    GameKeyCanvas.setSoftKey(0, 1);
                    return;
                }
                if(nextScreen >= 0)
                {
                    state = 4;
                    enterState(nextScreen);
                    Engine.needsRedraw = true;
                    Engine.skipFrame = true;
                } else
                {
                    setState(fallbackState);
                }
            }
            // Returns on every frame in state 81, whether or not a key was pressed, so no other
            // state's handling runs.
            return;
        }
        if(state == 83)
        {
            // Soft key 3 in slot 0 shows only while longBuffer holds text: typing the first
            // character adds it, and deleting the last one clears the slot with -1.
            if(GameKeyCanvas.getSoftKey(0) != 3)
            {
                if(longBuffer.length() > 0)
                {
                    GameKeyCanvas.setSoftKey(3, 0);
                    Engine.needsRedraw = true;
                }
            } else
            if(longBuffer.length() <= 0)
            {
                GameKeyCanvas.setSoftKey(-1, 0);
                Engine.needsRedraw = true;
            }
            // This key leaves name entry for screen 23 via state 4, but only while slot 1 shows
            // soft key 0.
            if(GameKeyCanvas.isJustPressed(0x40000) != 0 && !inputBlocked && GameKeyCanvas.getSoftKey(1) == 0)
            {
                setState(4);
                enterState(23);
                return;
            }
            // The phase flips on every sixth call, giving a blink period of twelve calls.
            if(++blinkTimer == 6)
            {
                blinkTimer = 0;
                cursorVisible = !cursorVisible;
            }
            // keyRepeatTimer counts down to below zero and then clears lastKey; a value already
            // negative stays as it is.
            if(keyRepeatTimer >= 0)
            {
                keyRepeatTimer--;
                if(keyRepeatTimer < 0)
                    lastKey = -1;
            }
            if(nameFocused)
            {
                // The top field takes up to 15 characters and uses inputMode 2 for operators 1 to
                // 3 and 0 for the rest, while the second field always uses mode 1 with a limit of
                // 10.
                maxInputLength = 15;
                if(ServerTask.operatorId == 2 || ServerTask.operatorId == 1 || ServerTask.operatorId == 3)
                    inputMode = 2;
                else
                    inputMode = 0;
                handleTextInput(longBuffer);
            } else
            {
                maxInputLength = 10;
                inputMode = 1;
                handleTextInput(shortBuffer);
            }
            // Confirm sends event 14 with both fields, but only once the top field is non-empty,
            // which matches the soft key shown above.
            if(GameKeyCanvas.isJustPressed(0x20000) != 0 && !inputBlocked && longBuffer.length() > 0)
            {
                showBusyMessage();
                new ServerTask(14, longBuffer.toString(), shortBuffer.toString(), 0).start();
            }
            // Operator 3 cannot switch focus, consistent with paintNameEntry hiding the second
            // field for it.
            if(GameKeyCanvas.isJustPressed(0x300000) != 0 && !inputBlocked && ServerTask.operatorId != 3)
            {
                nameFocused = !nameFocused;
                // A focus change restarts the blink with the cursor visible.
                cursorVisible = true;
                blinkTimer = 0;
                Engine.needsRedraw = true;
                // Slot 1 then shows 219 if the newly focused field has text, else 0, and is
                // rewritten only when it differs.
                if(nameFocused)
                {
                    if(longBuffer.length() > 0)
                    {
                        if(GameKeyCanvas.getSoftKey(1) != 219)
                        {
                            GameKeyCanvas.setSoftKey(219, 1);
                            return;
                        }
                    } else
                    if(GameKeyCanvas.getSoftKey(1) != 0)
                    {
                        GameKeyCanvas.setSoftKey(0, 1);
                        return;
                    }
                } else
                if(shortBuffer.length() > 0)
                {
                    if(GameKeyCanvas.getSoftKey(1) != 219)
                    {
                        GameKeyCanvas.setSoftKey(219, 1);
                        return;
                    }
                } else
                if(GameKeyCanvas.getSoftKey(1) != 0)
                {
                    GameKeyCanvas.setSoftKey(0, 1);
                    return;
                }
            }
            return;
        }
        // The busy notice has no keys of its own.
        if(state == 45)
        {
            super.update();
            return;
        }
        if(state == 46)
        {
            // Ranking view: soft key 3 appears in slot 0, and the key mask 0x20000 leaves for
            // nextScreen via state 4.
            if(GameKeyCanvas.getSoftKey(0) != 3)
            {
                GameKeyCanvas.setSoftKey(3, 0);
                Engine.needsRedraw = true;
            }
            if(GameKeyCanvas.isJustPressed(0x20000) != 0 && !inputBlocked)
            {
                state = 4;
                enterState(nextScreen);
                return;
            }
        } else
        {
            super.update();
            // Back handling in state 4: with slot 0 showing 0 and a non-empty stack, the top entry
            // is entered and popped. If slot 1 then shows 19, one more entry is dropped, so a
            // single press can remove two entries, e.g. historyTop 2 ending at 0.
            if(state == 4 && GameKeyCanvas.isJustPressed(0x20000) != 0)
            {
                if(GameKeyCanvas.getSoftKey(0) == 0 && historyTop >= 0)
                {
                    enterState(GameBase.historyStack[historyTop]);
                    historyTop--;
                }
                if(GameKeyCanvas.getSoftKey(1) == 19)
                    historyTop--;
            }
        }
    }

    public final void paint(Graphics g)
    {
        // The base screen is painted first and each state draws over it.
        super.paint(g);
        if(state == 81)
        {
            GameBase.drawBackground(g);
            Engine.drawMessage(g);
            return;
        }
        if(state == 43)
        {
            // Label and name share one x, computed from the label width alone, so the name starts
            // where the label starts rather than being centred.
            int labelWidth = Engine.mainFont.textWidth(79);
            Engine.mainFont.drawText(g, Engine.screenWidth - labelWidth >> 1, 92, 79);
            Engine.mainFont.drawText(g, Engine.screenWidth - labelWidth >> 1, 112, ServerTask.playerName);
            return;
        }
        if(state == 83)
        {
            paintNameEntry(g);
            return;
        }
        if(state == 46)
        {
            GameBase.drawBackground(g);
            paintRanking(g);
            return;
        }
        // The busy notice is skipped while paused or when a frame is marked to be skipped.
        if(state == 45 && !paused && !Engine.skipFrame)
        {
            GameBase.drawBackground(g);
            Engine.drawMessage(g);
        }
    }

    public static void paintRanking(Graphics g)
    {
        // Nothing is drawn while input is blocked.
        if(!GameBase.inputBlocked)
        {
            // With no scores, other scenes show the current message and stop, while on LevelBoard
            // only the frame and title below are drawn.
            if(ServerTask.primaryScores.count <= 0)
            {
                if(!(Engine.currentScene instanceof LevelBoard))
                {
                    Engine.drawMessage(g);
                    return;
                }
            } else
            {
                Engine.mainFont.width = Engine.screenWidth;
                g.setColor(0);
                // A black panel, then brown stripes at y 77, 119 and 161; row j is drawn at 33 +
                // (j+2)*21, that is 75, 117 and 159, so the stripes sit behind rows 0, 2 and 4.
                g.fillRect(10, 29, 220, 250);
                g.setColor(0x5e3602);
                for(int i = 1; i <= 3; i++)
                    g.fillRect(10, 33 + 2 * i * 21 + 2, 220, 21);

                StringBuffer name = new StringBuffer();
                StringBuffer rank = new StringBuffer();
                StringBuffer amount = new StringBuffer();
                for(int j = 0; j < ServerTask.primaryScores.count; j++)
                {
                    rank.setLength(0);
                    rank.append(j + 1);
                    name.setLength(0);
                    name.append(ServerTask.primaryScores.keys[j]);
                    amount.setLength(0);
                    amount.append(ServerTask.primaryScores.values[j]);
                    int gapWidth = Engine.mainFont.textWidth("\240");
                    // For example, a rank 8 pixels wide and a 4-pixel gap put the name at x=26,
                    // and a 30-pixel score then leaves the name 170 pixels.
                    int nameX = 14 + Engine.mainFont.textWidth(rank) + gapWidth;
                    // The name may take the space between the rank plus gap and the right-aligned
                    // score ending at x=226; truncateText shortens it with "...".
                    name = GameBase.truncateText(name, 226 - Engine.mainFont.textWidth(amount) - nameX, "...");
                    Engine.mainFont.drawText(g, 14, 33 + (j + 2) * 21, rank);
                    Engine.mainFont.drawText(g, 14 + Engine.mainFont.textWidth(rank) + gapWidth, 33 + (j + 2) * 21, name);
                    Engine.mainFont.drawText(g, 226 - Engine.mainFont.textWidth(amount), 33 + (j + 2) * 21, amount);
                }

                // The player's own row is missing when the second list is empty or ownRow is -1,
                // and the fallback line is centred inside the 220-pixel panel.
                if(ServerTask.secondaryScores.count == 0 || ServerTask.secondaryScores.ownRow == -1)
                {
                    amount.setLength(0);
                    amount.append("You are not ranked.");
                    Engine.mainFont.drawText(g, 10 + (220 - Engine.mainFont.textWidth(amount) >> 1), 201, amount);
                } else
                {
                    rank.setLength(0);
                    rank.append(ServerTask.secondaryScores.ownRank);
                    name.setLength(0);
                    name.append(ServerTask.secondaryScores.keys[ServerTask.secondaryScores.ownRow]);
                    amount.setLength(0);
                    amount.append(ServerTask.secondaryScores.values[ServerTask.secondaryScores.ownRow]);
                    // On LevelBoard the row shows the last result and the round's score
                    // instead of the stored rank and score.
                    if(Engine.currentScene instanceof LevelBoard)
                    {
                        rank.setLength(0);
                        rank.append(ServerTask.lastResult);
                        amount.setLength(0);
                        amount.append(LevelBoard.score);
                    }
                    // The own row reuses the ranking layout, drawn at y=222 under label 109 at
                    // y=197.
                    int gapWidth = Engine.mainFont.textWidth("\240");
                    int nameX = 14 + Engine.mainFont.textWidth(rank) + gapWidth;
                    name = GameBase.truncateText(name, 226 - Engine.mainFont.textWidth(amount) - nameX, "...");
                    Engine.mainFont.drawText(g, Engine.screenWidth - Engine.mainFont.textWidth(109) >> 1, 197, 109);
                    Engine.mainFont.drawText(g, 14, 222, rank);
                    Engine.mainFont.drawText(g, 14 + Engine.mainFont.textWidth(rank) + gapWidth, 222, name);
                    Engine.mainFont.drawText(g, 226 - Engine.mainFont.textWidth(amount), 222, amount);
                }
            }
            // Frame and title are drawn last, on top of the rows, and also on LevelBoard when the
            // list is empty.
            g.setColor(0x999999);
            g.drawRect(10, 29, 219, 249);
            Engine.mainFont.drawText(g, Engine.screenWidth - Engine.mainFont.textWidth(120) >> 1, 33, 120);
        }
    }

    private void paintNameEntry(Graphics g)
    {
        // Each box sits one line height plus 6 pixels below its label, and the labels are drawn at
        // y 60 and 110.
        int nameBoxY = 60 + Engine.mainFont.lineHeight + 6;
        int passwordBoxY = 110 + Engine.mainFont.lineHeight + 6;
        int boxWidth = Engine.screenWidth - 8;
        g.setColor(0);
        g.fillRect(4, nameBoxY, boxWidth, Engine.mainFont.lineHeight);
        g.setColor(0x8a0000);
        g.drawRect(4, nameBoxY, boxWidth, Engine.mainFont.lineHeight);
        Engine.mainFont.drawText(g, Engine.screenWidth - Engine.mainFont.textWidth(108) >> 1, 44, 108);
        Engine.mainFont.drawText(g, Engine.screenWidth - Engine.mainFont.textWidth(78) >> 1, 60, 78);
        int nameWidth = Engine.mainFont.textWidth(longBuffer);
        StringBuffer shownName = new StringBuffer();
        shownName.append(longBuffer.toString());
        // Drop leading characters behind "..." until the name fits in its box
        for(int cut = 1; nameWidth + 5 > boxWidth - 1;)
        {
            shownName.setLength(0);
            shownName.append("...");
            shownName.append(longBuffer.toString().substring(cut, longBuffer.length()));
            nameWidth = Engine.mainFont.textWidth(shownName);
            cut++;
        }

        Engine.mainFont.drawText(g, Engine.screenWidth - nameWidth >> 1, nameBoxY, shownName);
        // Operator 3 gets no second field, matching update, which does not let it switch focus.
        if(ServerTask.operatorId != 3)
        {
            g.setColor(0);
            g.fillRect(4, passwordBoxY, boxWidth, Engine.mainFont.lineHeight);
            g.setColor(0x8a0000);
            g.drawRect(4, passwordBoxY, boxWidth, Engine.mainFont.lineHeight);
            Engine.mainFont.drawText(g, Engine.screenWidth - Engine.mainFont.textWidth(81) >> 1, 110, 81);
            int passwordWidth = Engine.mainFont.textWidth(shortBuffer);
            Engine.mainFont.drawText(g, Engine.screenWidth - passwordWidth >> 1, passwordBoxY, shortBuffer);
        }
        int focusedWidth;
        int cursorY;
        if(nameFocused)
        {
            focusedWidth = Engine.mainFont.textWidth(shownName);
            cursorY = nameBoxY;
        } else
        {
            focusedWidth = Engine.mainFont.textWidth(shortBuffer);
            cursorY = passwordBoxY;
        }
        // The cursor goes just right of the centred text, at half the screen width plus half the
        // text width.
        if(cursorVisible)
            g.fillRect((Engine.screenWidth >> 1) + (focusedWidth >> 1), cursorY, 5, Engine.mainFont.lineHeight);
    }

}
