/*
 * Runs a dialog script in two phases: loading and execution. In state 0, update loads the named
 * script from the dialog archive and the dialog images over several ticks while render draws a
 * progress bar. In state 1, each tick that finds ready true reads one whitespace-separated command
 * token and dispatches it to a handler that edits shared game data, scene, world or movie state.
 * Say, Switch and SetShop clear ready so the script pauses, and onKey or the shop's exit request
 * sets it again. End and SkipScene raise finished for the owner to act on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 脚本对话框.
 */
public final class DialogScript {
    /**
     * Top-left corner of the loading bar that render draws while state is 0.
     */
    private byte barX = 95;
    private short barY = 170;
    public AppMidlet gameState;
    public String scriptName;
    public String scriptPath;
    public byte[] scriptBytes;
    public Image dialogFrame;
    public Image headImage;
    public Image keyImage;
    /**
     * 0 while the script and images are loading, 1 once commands are being run; render and update
     * both switch on it.
     */
    public byte state;
    /**
     * Set by End and SkipScene; this class never reads it itself.
     */
    public boolean finished;
    /**
     * While true, each update tick in state 1 consumes and runs one script command; commands that
     * wait for the player clear it.
     */
    public boolean ready;
    /**
     * While true, onKey ignores every key; it starts true and is cleared when typed text finishes,
     * when a Switch menu opens or when a shop opens.
     */
    public boolean inputLocked;
    /**
     * Loading stage counter, advanced once per update tick from 0 to 4; it also sets the progress
     * bar width.
     */
    private byte step;
    public DelimitedTokenizer tokenizer;
    public String currentLine;
    /**
     * One char array per wrapped line of the current Say text; charCounts holds how many
     * characters of each line are revealed so far, so render shows only the typed part.
     */
    public char[][] lines;
    public byte[] charCounts;
    /**
     * lineIndex is the line currently being typed, and firstVisibleLine is the first of the at
     * most three rows render draws.
     */
    public byte lineIndex;
    public byte firstVisibleLine;
    public String[] rawLines;
    public boolean textDone;
    public boolean textActive;
    public boolean hasPortrait;
    /**
     * Column of the portrait in headImage, where each face is 40 px wide; -1 from the constructor
     * or a Say means no portrait is drawn.
     */
    public byte faceIndex;
    public byte lineCount;
    /**
     * 0 or 1; it selects a 14 px wide frame of keyImage for the blinking continue arrow.
     */
    public byte arrowFrame;
    /**
     * Index into GameData.slotValues that if-branches compare against and that a confirmed Switch
     * choice writes to.
     */
    public byte eventId;
    public ShopPanel shop;
    /**
     * Switch menu labels; choiceValues holds the value stored for the label at the same index.
     */
    private String[] choices;
    private byte[] choiceValues;
    private boolean choiceMode;
    private byte choiceIndex;
    private byte blinkTimer;

    /**
     * Only stores references and initial flags, with input locked and portrait off; all file and
     * image loading is deferred to update ticks in state 0.
     */
    public DialogScript(AppMidlet gameState, String scriptName) {
        this.gameState = gameState;
        this.scriptName = scriptName;
        this.state = 0;
        this.finished = false;
        this.ready = false;
        this.inputLocked = true;
        this.step = 0;
        this.faceIndex = -1;
    }

    /**
     * Draws either the loading bar (state 0) or the dialog frame with a choice menu, typed text
     * with portrait and arrow, and any open shop (state 1).
     */
    public final void render(Graphics g) {
        // Every method except the constructor opens with a check like this, which returns doing
        // nothing unless the static key equals the CodeTable entry.
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        try {
            switch (this.state) {
                case 0:
                    g.setColor(0);
                    g.drawRect(this.barX, this.barY, 50, 12);
                    g.setColor(3552822);
                    g.fillRect(this.barX + 1, this.barY + 1, 49, 11);
                    g.setColor(16711680);
                    // The red fill grows 10 px per loading stage minus 2 for the border, e.g. step
                    // 3 gives 28 px and step 4 gives 38 px inside the 49 px track.
                    g.fillRect(this.barX + 1, this.barY + 1, this.step * 10 - 2, 11);
                    break;
                case 1:
                    if (this.shop == null) {
                        // The frame is anchored top-left at y 228 and is skipped while a shop
                        // panel is open, since the shop paints its own view below.
                        g.drawImage(this.dialogFrame, 0, 228, 20);
                    }
                    if (this.choiceMode) {
                        g.setColor(0);
                        // Choice rows start at y 240 and are 22 px apart; the cursor icon is drawn
                        // at x 4 on the row given by choiceIndex, e.g. index 2 puts it at y 284.
                        for (int i = 0; i < this.choices.length; i++) {
                            g.drawString(this.choices[i], 18, 240 + i * 22, 20);
                        }
                        Tools.drawAnimatedIcon(g, 4, 240 + this.choiceIndex * 22, 0);
                    } else if (this.textActive) {
                        if (this.hasPortrait) {
                            // Cuts a 40x44 face from headImage at x faceIndex*40 and places it at
                            // (0,184), directly above the frame's top edge at 228.
                            Tools.drawImagePart(g, 0, 184, 40, 44, this.faceIndex * 40, 0, this.headImage);
                        }

                        g.setColor(0);
                        if (this.lines != null) {
                            int row;
                            // At most three rows fit, so with three or more lines it draws the
                            // three starting at firstVisibleLine; otherwise it draws every line,
                            // each limited to its revealed character count.
                            if (this.lineCount >= 3) {
                                for (row = 0; row < 3; row++) {
                                    g.drawChars(this.lines[this.firstVisibleLine + row], 0, this.charCounts[this.firstVisibleLine + row], 10, 240 + row * 22, 20);
                                }
                            } else {
                                for (row = 0; row < this.lineCount; row++) {
                                    g.drawChars(this.lines[this.firstVisibleLine + row], 0, this.charCounts[this.firstVisibleLine + row], 10, 240 + row * 22, 20);
                                }
                            }
                        }

                        if (this.textDone) {
                            // The continue arrow appears only after the last line is fully typed;
                            // arrowFrame alternates the 14 px source offset so it blinks.
                            Tools.drawImagePart(g, 218, 290, 14, 22, 14 * this.arrowFrame, 0, this.keyImage);
                        }
                    }

                    if (this.shop != null) {
                        this.shop.paint(g);
                    }
                // Both the shop paint and the state-1 case fall into this empty default; other
                // states draw nothing.
                default:
            }
        } catch (Exception ex) {
            System.out.println("绘制对话框失败" + ex.toString());
        }
    }

    /**
     * Advances loading, the typewriter effect, the arrow blink and, when ready, runs exactly one
     * script command per call.
     */
    public final void update() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        try {
            // When the shop asks to close, the panel is dropped, input is relocked and ready
            // resumes the script after the SetShop command.
            if (this.shop != null && this.shop.exitRequested) {
                this.shop = null;
                this.inputLocked = true;
                this.ready = true;
            }

            switch (this.state) {
                case 0:
                    // Loading sequence per tick: step 0 reads and tokenizes the script, step 1
                    // loads the three images, steps 2 and 3 do nothing, and step 4 switches to
                    // state 1 and allows command reading.
                    if (4 == this.step) {
                        this.state = 1;
                        this.ready = true;
                    } else if (0 == this.step) {
                        // Reuses an already open ResourceReader, otherwise opens the dialog
                        // archive; either way the reader is released and nulled right after the
                        // one read.
                        if (this.gameState.resources == null) {
                            this.gameState.resources = new ResourceReader();
                            this.gameState.resources.open("/dialog.bin");
                        }

                        this.scriptPath = "dialog/" + this.scriptName;
                        System.out.println("当前对话脚本： " + this.scriptPath);
                        this.scriptBytes = this.gameState.resources.readFile(this.scriptPath);
                        this.gameState.resources.release();
                        this.gameState.resources = null;
                        this.scriptPath = null;
                        // scriptPath is reused to hold the decoded UTF-8 script text just long
                        // enough to build the tokenizer, then nulled so only the tokenizer keeps
                        // it.
                        this.scriptPath = new String(this.scriptBytes, "UTF-8");
                        this.tokenizer = new DelimitedTokenizer(this.scriptPath, " \t\n\r\f", "");
                        this.scriptPath = null;
                        // The first two tokens are consumed here (the second is printed), so
                        // command reading in state 1 starts at the third token.
                        this.tokenizer.nextToken();
                        System.out.println(this.tokenizer.nextToken());
                        System.gc();
                    } else if (1 == this.step) {
                        this.dialogFrame = Tools.loadImage("/image/dialog.png");
                        this.headImage = Tools.loadImage("/image/head.png");
                        this.keyImage = Tools.loadImage("/image/key.png");
                    }

                    // Every loading tick ends here and returns, so no command runs until the tick
                    // after state becomes 1.
                    ++this.step;
                    return;
                case 1:
                    int visibleOffset;
                    if (this.textActive) {
                        // Reveals one character per tick; when a line is full it moves to the
                        // next, scrolling only once the active line would be a fourth row, e.g.
                        // with 5 lines reaching lineIndex 3 sets firstVisibleLine to 1, and it
                        // never exceeds lineCount-3 = 2.
                        if (this.charCounts[this.lineIndex] < this.lines[this.lineIndex].length) {
                            ++this.charCounts[this.lineIndex];
                        } else if (this.lineIndex < this.lineCount - 1) {
                            ++this.lineIndex;
                            visibleOffset = this.lineIndex - this.firstVisibleLine;
                            if (visibleOffset >= 3 && this.firstVisibleLine < this.lineCount - 3) {
                                ++this.firstVisibleLine;
                            }
                        } else {
                            // After the last line is fully shown, keys are accepted so the player
                            // can dismiss the text.
                            this.textDone = true;
                            this.inputLocked = false;
                        }
                    }

                    if (this.textDone) {
                        // blinkTimer cycles through 0..10, giving frame 0 for values 0..4 and
                        // frame 1 for 5..10, so the arrow changes about every five or six ticks.
                        ++this.blinkTimer;
                        if (this.blinkTimer > 10) {
                            this.blinkTimer = 0;
                        }

                        if (this.blinkTimer < 5) {
                            this.arrowFrame = 0;
                        } else {
                            this.arrowFrame = 1;
                        }
                    }

                    // Commands that wait for the player (Say, Switch, SetShop) clear ready, which
                    // pauses script reading here while typing and blinking continue.
                    if (!this.ready) {
                        return;
                    }

                    // The substring tests for "if" and "IF" run before the exact-name matches, so
                    // any token containing either pair goes to a branch handler; unknown tokens
                    // are consumed and ignored.
                    this.currentLine = this.tokenizer.nextToken();
                    if (this.currentLine.indexOf("if", 0) != -1) {
                        this.handleIfBranch();
                    } else if (this.currentLine.indexOf("IF", 0) != -1) {
                        this.handleIfBracketBranch();
                    } else if (this.currentLine.equals("SetEventId")) {
                        // Chooses which slotValues entry later if-branches compare and Switch
                        // choices write.
                        this.eventId = Byte.parseByte(this.tokenizer.nextToken());
                    } else if (this.currentLine.equals("Say")) {
                        this.setSay();
                    } else if (this.currentLine.equals("SetStory")) {
                        this.setStory();
                    } else if (this.currentLine.equals("SetShop")) {
                        this.setShop();
                    } else if (this.currentLine.equals("CleanView")) {
                        this.cleanView();
                    } else if (this.currentLine.equals("Switch")) {
                        this.setSwitch();
                    } else if (this.currentLine.equals("Sleep")) {
                        this.sleep();
                    } else if (this.currentLine.equals("SetItem")) {
                        this.setItem();
                    } else if (this.currentLine.equals("DelItem")) {
                        this.delItem();
                    } else if (this.currentLine.equals("SetPlayer")) {
                        this.setPlayer();
                    } else if (this.currentLine.equals("SetNpc")) {
                        this.setNpc();
                    } else if (this.currentLine.equals("SetFight")) {
                        this.setFight();
                    } else if (this.currentLine.equals("SetMovieBack")) {
                        this.setMovieBack();
                    } else if (this.currentLine.equals("SetMovieRole")) {
                        this.setMovieRole();
                    } else if (this.currentLine.equals("LoadMovieBack")) {
                        this.loadMovieBack();
                    } else if (this.currentLine.equals("LoadMovieRole")) {
                        this.loadMovieRole();
                    } else if (this.currentLine.equals("MovieStart")) {
                        this.movieStart();
                    } else if (this.currentLine.equals("ToScene")) {
                        this.toScene();
                    } else if (this.currentLine.equals("ToWorld")) {
                        this.toWorld();
                    } else if (this.currentLine.equals("ToMenu")) {
                        this.toMenu();
                    } else if (this.currentLine.equals("ToMovie")) {
                        this.toMovie();
                    } else if (this.currentLine.equals("NextScene")) {
                        this.nextScene();
                    } else if (this.currentLine.equals("NextMovie")) {
                        this.nextMovie();
                    } else if (this.currentLine.equals("NextWorld")) {
                        this.nextWorld();
                    } else if (this.currentLine.equals("SetWorld")) {
                        this.setWorld();
                    } else if (this.currentLine.equals("SkipScene")) {
                        this.skipScene();
                    } else if (this.currentLine.equals("MovieEnd")) {
                        // Handled inline: marks the movie ended and calls openNextPage().
                        this.gameState.movieScreen.ended = true;
                        this.gameState.movieScreen.openNextPage();
                    } else if (this.currentLine.equals("End")) {
                        this.end();
                    }
                // The last command falls into this empty default, and the state-0 branch has
                // already returned.
                default:
            }
        } catch (Exception ex) {
            System.out.println("更新对话类失败" + ex.toString());
        }
    }

    /**
     * Reads an index token and a byte value token and stores the value in GameData.statusFlags at
     * that index.
     */
    private void setWorld() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        System.out.println("SetWorld");
        int index = Integer.parseInt(this.tokenizer.nextToken());
        GameData.statusFlags[index] = Byte.parseByte(this.tokenizer.nextToken());
    }

    /**
     * Reads a player index and an inParty value, then rebuilds the active list so the party
     * reflects the change at once.
     */
    private void setPlayer() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        try {
            System.out.println("SetPlayer");
            byte playerIndex = Byte.parseByte(this.tokenizer.nextToken());
            this.gameState.players[playerIndex].inParty = Byte.parseByte(this.tokenizer.nextToken());
            this.gameState.buildActiveList();
        } catch (Exception ex) {
            System.out.print("设置角色失败" + ex.toString());
        }
    }

    /**
     * Reads an index and a byte value into GameData.slotCounts.
     */
    private void setNpc() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        try {
            System.out.println("SetNpc");
            byte npcIndex = Byte.parseByte(this.tokenizer.nextToken());
            GameData.slotCounts[npcIndex] = Byte.parseByte(this.tokenizer.nextToken());
        } catch (Exception ex) {
            System.out.println("设置Npc失败" + ex.toString());
        }
    }

    /**
     * Parses a token such as if(y<3){ : the operator is the character after 'y', and the number
     * runs from two past 'y' to one before '{', so here op is '<', the number is 3 and ')' is
     * skipped. A true comparison against slotValues[eventId] returns so the block runs normally.
     * Otherwise the tokenizer reads up to the next '}' to pass over the block, then returns to
     * whitespace delimiters. An operator other than <, = or > leaves the block to run.
     */
    private void handleIfBranch() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        try {
            System.out.println("解析分支");
            int bracePos = this.currentLine.indexOf("{", 0);
            int idStart = this.currentLine.indexOf("y", 0) + 2;
            String idText = this.currentLine.substring(idStart, bracePos - 1);
            System.out.println("当前解析Id: " + idText);
            int value = Integer.parseInt(idText);
            // The operator is the single character immediately after 'y', one position before the
            // start of the number.
            String op = this.currentLine.substring(idStart - 1, idStart);
            if (op.equals("<")) {
                if (GameData.slotValues[this.eventId] < value) {
                    return;
                }

                // Switches the tokenizer's delimiter to the closing brace to pass over the failed
                // block, so the skip ends at the first '}' that follows.
                this.tokenizer.tokenize("}");
                this.tokenizer.tokenize(" \t\n\r\f");
            } else if (op.equals("=")) {
                if (GameData.slotValues[this.eventId] == value) {
                    return;
                }

                this.tokenizer.tokenize("}");
                this.tokenizer.tokenize(" \t\n\r\f");
            } else if (op.equals(">")) {
                if (GameData.slotValues[this.eventId] > value) {
                    return;
                }

                this.tokenizer.tokenize("}");
                this.tokenizer.tokenize(" \t\n\r\f");
            }
        } catch (Exception ex) {
            System.out.println("verdictUpdate" + ex.toString());
        }
    }

    /**
     * Same parsing and comparison as handleIfBranch, but the number ends one before '[' and a
     * failed test skips to the next ']'. Because that skip ignores '}', such a block can enclose
     * brace blocks, whose own '}' would end a brace skip early.
     */
    private void handleIfBracketBranch() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        try {
            System.out.println("解析分支");
            int bracketPos = this.currentLine.indexOf("[", 0);
            int idStart = this.currentLine.indexOf("y", 0) + 2;
            String idText = this.currentLine.substring(idStart, bracketPos - 1);
            System.out.println("当前解析Id: " + idText);
            int value = Integer.parseInt(idText);
            String op = this.currentLine.substring(idStart - 1, idStart);
            if (op.equals("<")) {
                if (GameData.slotValues[this.eventId] < value) {
                    return;
                }

                this.tokenizer.tokenize("]");
                this.tokenizer.tokenize(" \t\n\r\f");
            } else if (op.equals("=")) {
                if (GameData.slotValues[this.eventId] == value) {
                    return;
                }

                this.tokenizer.tokenize("]");
                this.tokenizer.tokenize(" \t\n\r\f");
            } else if (op.equals(">")) {
                if (GameData.slotValues[this.eventId] > value) {
                    return;
                }

                this.tokenizer.tokenize("]");
                this.tokenizer.tokenize(" \t\n\r\f");
            }
        } catch (Exception ex) {
            System.out.println("解析内部嵌套失败" + ex.toString());
        }
    }

    /**
     * Reads a face index token, then text between double quotes, wraps it with Tools.wrapText at
     * 11 and sets up typing from an empty box. It clears ready and locks input, so the script
     * waits until the text is fully typed and onKey confirms it.
     */
    private void setSay() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        try {
            System.out.println("设置对话");
            this.ready = false;
            this.inputLocked = true;
            this.faceIndex = Byte.parseByte(this.tokenizer.nextToken());
            // The first quote-delimited read moves past the opening quote, the second returns the
            // quoted text itself, and the whitespace read after wrapping restores normal command
            // tokenizing.
            this.tokenizer.tokenize("\"");
            this.rawLines = Tools.wrapText(this.tokenizer.tokenize("\""), (short) 11);
            this.tokenizer.tokenize(" \t\n\r\f");
            this.lineCount = (byte) this.rawLines.length;
            this.textActive = true;
            // Only a Say with a face other than -1 turns the portrait on; onKey turns it off again
            // when the text is dismissed.
            if (this.faceIndex != -1) {
                this.hasPortrait = true;
            }

            this.lines = (char[][]) null;
            this.charCounts = null;
            this.lineIndex = 0;
            this.firstVisibleLine = 0;
            // The 10-char rows are placeholders; the loop below replaces each with the full char
            // array of its wrapped line, so line length is not capped at 10.
            this.lines = new char[this.lineCount][10];
            // All counts start at zero, so every line begins hidden and update reveals it one
            // character at a time.
            this.charCounts = new byte[this.lineCount];

            int i;
            for (i = 0; i < this.lineCount; ++i) {
                this.lines[i] = null;
                this.lines[i] = this.rawLines[i].toCharArray();
            }

            this.rawLines = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("SetSay: " + ex.toString());
        }
    }

    /**
     * Reads a shop id and opens a ShopPanel; input is unlocked so onKey forwards keys to the shop,
     * and ready stays false until the shop sets exitRequested.
     */
    private void setShop() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        System.out.println("设置商店");

        int shopId = Integer.parseInt(this.tokenizer.nextToken());
        this.shop = new ShopPanel(this.gameState, shopId);
        this.inputLocked = false;
        this.ready = false;
    }

    /**
     * Reads an index and a byte value into GameData.slotValues, the same array that if-branches
     * test.
     */
    private void setStory() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        System.out.println("SetStory");
        int index = Integer.parseInt(this.tokenizer.nextToken());
        GameData.slotValues[index] = Byte.parseByte(this.tokenizer.nextToken());
    }

    /**
     * Marks the dialog finished and, when the scene has NPCs, restores the talking NPC's animation
     * row from its saved copy.
     */
    private void end() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        this.finished = true;
        if (this.gameState.scene.npcs != null) {
            this.gameState.scene.npcs[this.gameState.scene.talkingNpc].animRow = this.gameState.scene.npcs[this.gameState.scene.talkingNpc].savedAnimRow;
        }
    }

    /**
     * Reads one integer mode token and applies it to the scene's blank flag.
     */
    private void cleanView() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        System.out.println("CleanView");
        int mode;
        // 0 shows the scene, 1 blanks it to black, and any other value leaves it unchanged.
        if ((mode = Integer.parseInt(this.tokenizer.nextToken())) == 0) {
            this.gameState.scene.blank = false;
        } else if (mode == 1) {
            this.gameState.scene.blank = true;
        }
    }

    /**
     * Reads a count, then that many value-and-label token pairs, so a label is a single
     * whitespace-free token. It then opens the menu with the cursor on the first entry, script
     * reading paused and keys enabled.
     */
    private void setSwitch() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        try {
            System.out.println("SetSwitch");
            int count = Integer.parseInt(this.tokenizer.nextToken());
            this.choices = new String[count];
            this.choiceValues = new byte[count];

            for (int i = 0; i < count; ++i) {
                this.choiceValues[i] = Byte.parseByte(this.tokenizer.nextToken());
                this.choices[i] = this.tokenizer.nextToken();
                System.out.println(this.choices[i]);
            }

            this.ready = false;
            this.inputLocked = false;
            this.choiceMode = true;
            this.choiceIndex = 0;
        } catch (Exception ex) {
            System.out.println("设置分支选择失败" + ex.toString());
        }
    }

    /**
     * Calls rest on every player in gameState.players.
     */
    private void sleep() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        System.out.println("Sleep");
        for (int i = 0; i < this.gameState.players.length; ++i) {
            this.gameState.players[i].rest();
        }
    }

    /**
     * Reads category, index and amount bytes and adds the amount to that entry's count. Categories
     * 0, 1, 2, 3 and 5 select skills, enemies, shopItems, bosses and items; any other category
     * changes nothing.
     */
    private void setItem() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        try {
            System.out.println("SetItem");
            byte category = Byte.parseByte(this.tokenizer.nextToken());
            byte index = Byte.parseByte(this.tokenizer.nextToken());
            byte amount = Byte.parseByte(this.tokenizer.nextToken());
            switch (category) {
                case 0:
                    this.gameState.skills[index].count += amount;
                    break;
                case 1:
                    this.gameState.enemies[index].count += amount;
                    break;
                case 2:
                    this.gameState.shopItems[index].count += amount;
                    break;
                case 3:
                    this.gameState.bosses[index].count += amount;
                    break;
                case 5:
                    this.gameState.items[index].count += amount;
                default:
            }
        } catch (Exception ex) {
            System.out.println("增加道具失败" + ex.toString());
        }
    }

    /**
     * Reads a battle id and stores a new BattleScene in gameState.infoPanel, built with the
     * scene's enemyFlags and fightName.
     */
    private void setFight() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        try {
            System.out.println("SetFight");
            int battleId = Integer.parseInt(this.tokenizer.nextToken());
            this.gameState.infoPanel = new BattleScene(this.gameState, battleId, this.gameState.scene.enemyFlags, this.gameState.scene.fightName, true);
        } catch (Exception ex) {
            System.out.println("设置战斗失败" + ex.toString());
        }
    }

    /**
     * Same token layout and categories as setItem, but it subtracts and clamps at zero, e.g. count
     * 2 minus 5 gives -3, which is reset to 0.
     */
    private void delItem() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        try {
            System.out.println("DelItem");
            byte category = Byte.parseByte(this.tokenizer.nextToken());
            byte index = Byte.parseByte(this.tokenizer.nextToken());
            byte amount = Byte.parseByte(this.tokenizer.nextToken());
            switch (category) {
                case 0:
                    this.gameState.skills[index].count -= amount;
                    if (this.gameState.skills[index].count < 0) {
                        this.gameState.skills[index].count = 0;
                    }
                    break;
                case 1:
                    this.gameState.enemies[index].count -= amount;
                    if (this.gameState.enemies[index].count < 0) {
                        this.gameState.enemies[index].count = 0;
                    }
                    break;
                case 2:
                    this.gameState.shopItems[index].count -= amount;
                    if (this.gameState.shopItems[index].count < 0) {
                        this.gameState.shopItems[index].count = 0;
                    }
                    break;
                case 3:
                    this.gameState.bosses[index].count -= amount;
                    if (this.gameState.bosses[index].count < 0) {
                        this.gameState.bosses[index].count = 0;
                    }
                    break;
                case 5:
                    this.gameState.items[index].count -= amount;
                    if (this.gameState.items[index].count < 0) {
                        this.gameState.items[index].count = 0;
                    }
                default:
            }
        } catch (Exception ex) {
            System.out.println("删除道具失败" + ex.toString());
        }
    }

    /**
     * A flag token of 0 turns the movie background off; any other integer turns it on.
     */
    private void setMovieBack() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        try {
            System.out.println("SetMovieBack");
            int flag = Integer.parseInt(this.tokenizer.nextToken());
            if (flag == 0) {
                this.gameState.movieScreen.hasBackground = false;
            } else {
                this.gameState.movieScreen.hasBackground = true;
            }
        } catch (Exception ex) {
            System.out.print("SetMovieBack: " + ex.toString());
        }
    }

    /**
     * Sets the movie screen's started flag; no tokens are read.
     */
    private void movieStart() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        System.out.println("SetMovieStart");
        this.gameState.movieScreen.started = true;
    }

    /**
     * Role -1 hides the character and reads no position token. Any other role indexes roleImages,
     * so LoadMovieRole must run first, and the role is placed bottom-aligned at y 228. With an
     * 80x120 image, left gives x 16, right gives x 144, midst gives x 80, and all give y 108. An
     * unrecognised position keeps the previous coordinates.
     */
    private void setMovieRole() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        try {
            System.out.println("SetMovieRole");
            byte role = Byte.parseByte(this.tokenizer.nextToken());
            if (role == -1) {
                this.gameState.movieScreen.role = -1;
                this.gameState.movieScreen.roleVisible = false;
            } else {
                this.gameState.movieScreen.role = role;
                this.gameState.movieScreen.roleWidth = (short) this.gameState.movieScreen.roleImages[role].getWidth();
                this.gameState.movieScreen.roleHeight = (short) this.gameState.movieScreen.roleImages[role].getHeight();
                this.gameState.movieScreen.roleVisible = true;
                String position;
                if ((position = this.tokenizer.nextToken()).equals("left")) {
                    this.gameState.movieScreen.roleX = 16;
                    this.gameState.movieScreen.roleY = (short) (228 - this.gameState.movieScreen.roleHeight);
                } else if (position.equals("right")) {
                    this.gameState.movieScreen.roleX = (short) (224 - this.gameState.movieScreen.roleWidth);
                    this.gameState.movieScreen.roleY = (short) (228 - this.gameState.movieScreen.roleHeight);
                } else if (position.equals("midst")) {
                    this.gameState.movieScreen.roleX = (short) ((240 - this.gameState.movieScreen.roleWidth) / 2);
                    this.gameState.movieScreen.roleY = (short) (228 - this.gameState.movieScreen.roleHeight);
                }
            }
        } catch (Exception ex) {
            System.out.println("SetMovieRole: " + ex.toString());
        }
    }

    /**
     * Loads the next token as an image file under /image/ into the movie background.
     */
    private void loadMovieBack() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        try {
            System.out.println("LoadMovieBack");
            this.gameState.movieScreen.backgroundImage = Tools.loadImage("/image/" + this.tokenizer.nextToken());
        } catch (Exception ex) {
            System.out.println("LoadMovieBack  " + ex.toString());
        }
    }

    /**
     * Reads a count, then pairs of tokens: the first of each pair is only printed, and the second
     * names the image under /image/ loaded into roleImages.
     */
    private void loadMovieRole() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        try {
            System.out.println("LoadMovieRole");
            int count = Integer.parseInt(this.tokenizer.nextToken());
            this.gameState.movieScreen.roleImages = new Image[count];

            for (int i = 0; i < count; ++i) {
                System.out.println(this.tokenizer.nextToken());
                this.gameState.movieScreen.roleImages[i] = Tools.loadImage("/image/" + this.tokenizer.nextToken());
            }
        } catch (Exception ex) {
            System.out.println("LoadMovieRole  " + ex.toString());
        }
    }

    /**
     * ToScene, ToMenu, ToWorld and ToMovie only raise a flag on movieScreen; nothing else is
     * changed here.
     */
    private void toScene() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        System.out.println("ToScene");
        this.gameState.movieScreen.toSceneFlag = true;
    }

    private void toMenu() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        this.gameState.movieScreen.toMenuFlag = true;
    }

    private void toWorld() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        this.gameState.movieScreen.toWorldFlag = true;
    }

    private void toMovie() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        this.gameState.movieScreen.toMovieFlag = true;
    }

    /**
     * Sets finished first, then reads five short warp values and a byte level. It resets the world
     * state, mutes and stops sound, takes the scene id from warp.intellect and starts a fade-in
     * transition, so the rest of the script is bypassed.
     */
    private void skipScene() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        try {
            System.out.println("SkipScene");
            this.finished = true;
            this.gameState.world.warp.intellect = Short.parseShort(this.tokenizer.nextToken());
            this.gameState.world.warp.vitality = Short.parseShort(this.tokenizer.nextToken());
            this.gameState.world.warp.spirit = Short.parseShort(this.tokenizer.nextToken());
            this.gameState.world.warp.luck = Short.parseShort(this.tokenizer.nextToken());
            this.gameState.world.warp.speed = Short.parseShort(this.tokenizer.nextToken());
            this.gameState.world.warp.level = Byte.parseByte(this.tokenizer.nextToken());
            this.gameState.world.state = 0;
            this.gameState.soundPlayer.setMuted(true);
            this.gameState.soundPlayer.stop();
            // The map id is taken from the warp's intellect.
            this.gameState.scene.sceneId = this.gameState.world.warp.intellect;
            this.gameState.scene.fadingIn = true;
            this.gameState.scene.toSceneFlag = true;
            this.gameState.scene.resetFadeRects();
        } catch (Exception ex) {
            System.out.println("SkipScene Error:  " + ex.toString());
        }
    }

    /**
     * Reads the same six warp values as SkipScene but only stores them; no transition is started
     * and the dialog keeps running.
     */
    private void nextScene() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        try {
            System.out.println("NextScene");
            this.gameState.world.warp.intellect = Short.parseShort(this.tokenizer.nextToken());
            this.gameState.world.warp.vitality = Short.parseShort(this.tokenizer.nextToken());
            this.gameState.world.warp.spirit = Short.parseShort(this.tokenizer.nextToken());
            this.gameState.world.warp.luck = Short.parseShort(this.tokenizer.nextToken());
            this.gameState.world.warp.speed = Short.parseShort(this.tokenizer.nextToken());
            this.gameState.world.warp.level = Byte.parseByte(this.tokenizer.nextToken());
        } catch (Exception ex) {
            System.out.println("NextScene " + ex.toString());
        }
    }

    /**
     * Reads a world index and a start cell into the world link.
     */
    private void nextWorld() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        try {
            this.gameState.world.worldLink.worldIndex = Byte.parseByte(this.tokenizer.nextToken());
            this.gameState.world.worldLink.startCell = Byte.parseByte(this.tokenizer.nextToken());
        } catch (Exception ex) {
            System.out.println("NextWorld: " + ex.toString());
        }
    }

    /**
     * Reads one token as the name of the next movie.
     */
    private void nextMovie() {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        System.out.print("NextMovie");
        this.gameState.movieScreen.movieName = this.tokenizer.nextToken();
        System.out.println(":  " + this.gameState.movieScreen.movieName);
    }

    /**
     * Drops references to the images, script data, tokenizer and shop so they can be garbage
     * collected; the lines and choice arrays are kept.
     */
    public final void release() {
        if (integrityKeyA != CodeTable.codes[18]) {
            return;
        }
        
        this.dialogFrame = null;
        this.headImage = null;
        this.keyImage = null;
        this.scriptBytes = null;
        this.scriptPath = null;
        this.tokenizer = null;
        this.currentLine = null;
        this.rawLines = null;
        this.shop = null;
    }

    /**
     * Key codes -22, -5 and 53 (Canvas KEY_NUM5) confirm; -2 and 56 (KEY_NUM8) move the cursor
     * down; -1 and 50 (KEY_NUM2) move it up. Keys are dropped while input is locked, and an open
     * shop receives them only when no text is showing.
     */
    public final void onKey(int keyCode) {
        if (integrityKeyB != CodeTable.codes[19]) {
            return;
        }
        if (this.inputLocked) {
            return;
        }
        
        if (this.choiceMode) {
            switch (keyCode) {
                case -22:
                case -5:
                case 53:
                    // The confirmed choice's value is written to slotValues[eventId], so following
                    // if-branches can branch on it; ready resumes the script.
                    GameData.slotValues[this.eventId] = this.choiceValues[this.choiceIndex];
                    this.ready = true;
                    this.choiceMode = false;
                    break;
                case -2:
                case 56:
                    // The cursor wraps, e.g. with three choices moving down from index 2 goes to
                    // 0, and moving up from 0 goes to 2.
                    ++this.choiceIndex;
                    if (this.choiceIndex >= this.choices.length) {
                        this.choiceIndex = 0;
                    }
                    break;
                case -1:
                case 50:
                    --this.choiceIndex;
                    if (this.choiceIndex < 0) {
                        this.choiceIndex = (byte) (this.choices.length - 1);
                    }
            }
        }

        // Confirm has an effect only once typing is complete; it closes the text and portrait,
        // resumes the script and relocks input for the next command.
        if (this.textActive) {
            if (this.textDone) {
                switch (keyCode) {
                    case -22:
                    case -5:
                    case 53:
                        this.rawLines = null;
                        this.textDone = false;
                        this.textActive = false;
                        this.hasPortrait = false;
                        this.ready = true;
                        this.inputLocked = true;
                }
            }
        } else if (this.shop != null) {
            // Shop input is forwarded only when no Say text is active.
            this.shop.handleKey(keyCode);
        }
    }
    // 静态字段（运行时完整性校验用）
    public static int integrityKeyA = 37135;
    /**
     * Every method except the constructor compares integrityKeyA with CodeTable.codes[18] or this
     * field with CodeTable.codes[19], and returns without effect when they differ.
     */
    public static int integrityKeyB = 40939;
}
