/*
 * Runs the title screen as a state machine driven by update(), render(g) and onKey(key). load()
 * must be called first: it reads scene/menu.txt from /scene.bin into a whitespace tokenizer and
 * enters STATE_LOADING. In that state each update() consumes one command that loads an image, and
 * the End command starts the menu music and moves to STATE_INTRO. A key press then opens a
 * six-item menu that can start a new game, load a save, open settings, show help or about text, or
 * exit. Starting a game enters STATE_START, where the next update() loads data through the manager
 * and shows the next page.
 */
package unnamed;

import Core.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScene extends Widget {
    /**
     * Counts update() ticks in STATE_INTRO and wraps from 20 back to 0; render draws subImage
     * while it is below 10, so the image blinks, visible for 10 of every 21 ticks.
     */
    public byte timer;
    /**
     * Starts at STATE_IDLE, where update() does nothing and render() only sets the clip, until
     * load() succeeds.
     */
    private byte state = STATE_IDLE;
    private static final byte STATE_LOADING = -1;
    private static final byte STATE_INTRO = 0;
    private static final byte STATE_MENU = 1;
    private static final byte STATE_SETTINGS = 2;
    // 进入游戏（新游戏或读取存档）
    private static final byte STATE_START = 3;
    private static final byte STATE_IDLE = 99;
    private Image background, title, menuLabelImage, subImage;
    private int backgroundX, backgroundY;
    private String menuText;
    /**
     * menuData, menuText and tokens are used only while loading; each is set to null as soon as
     * the next form is built, so the earlier form can be collected.
     */
    private byte[] menuData;
    private DelimitedTokenizer tokens;
    private String command;
    /**
     * loaded gates the command loop in update(); disposed, set once STATE_START has handed off,
     * makes render() return without drawing.
     */
    private boolean loaded = false, disposed = false;
    private static final byte GOTO_MOVIE = 0, GOTO_LOAD = 1, GOTO_SETTINGS = 2,
            GOTO_HELP = 3, GOTO_ABOUT = 4, GOTO_EXIT = 5;
    /**
     * Each entry is also the row in menuLabelImage holding its label, 16 pixels per row. For example,
     * GOTO_HELP (3) is read from source y 48.
     */
    private final byte[] menuItems = new byte[]{ GOTO_MOVIE, GOTO_LOAD,
            GOTO_SETTINGS, GOTO_HELP, GOTO_ABOUT, GOTO_EXIT };
    /**
     * Index into menuItems of the highlighted entry, kept in 0..5 by the wraparound in onKey.
     */
    private int selected = 0;
    /**
     * The invalid-save box stays for 10 render() calls, counted by invalidTimer, or until the next
     * key, which it swallows.
     */
    private boolean showInvalid; // 是否提示无效存档
    private byte invalidTimer = 0;

    public MenuScene() {
    }

    /**
     * All drawing assumes a 240x320 screen and sets that clip first. Exceptions are caught and
     * printed, so a null image skips only the rest of that frame.
     */
    public final void render(Graphics g) {
        try {
            if (disposed) {
                return;
            }
            g.setClip(0, 0, 240, 320);

            switch (state) {
                // The loading and start states both clear to black and show only the manager's
                // LoadingLabel.
                case STATE_LOADING:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    manager.subMenu.paint(g);
                    break;
                case STATE_INTRO:
                    // The background is centred by loadBackground(); a 200x280 image sits at x 20,
                    // y 20.
                    g.drawImage(background, backgroundX, backgroundY,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawImage(title, 8, 32, Graphics.TOP | Graphics.LEFT);
                    if (timer < 10) {
                        g.drawImage(subImage, 70, 240,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case STATE_MENU:
                    g.drawImage(background, backgroundX, backgroundY,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawImage(title, 8, 32, Graphics.TOP | Graphics.LEFT);

                    for (int i = 0; i < menuItems.length; i++) {
                        // Labels stack 16 px apart from y 160, and the cursor at x 72 uses the
                        // same row formula, so selected 2 puts it at y 192.
                        Tools.drawImagePart(g, 90, 160 + i * 16, 64, 16, 0,
                                menuItems[i] * 16, menuLabelImage);
                    }
                    Tools.drawAnimatedIcon(g, 72,
                            (short) (160 + selected * 16), 0);
                    break;
                case STATE_SETTINGS:
                    g.drawImage(background, backgroundX, backgroundY,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawImage(title, 8, 32, Graphics.TOP | Graphics.LEFT);
                    for (int i = 0; i < menuItems.length; i++) {
                        // Uses i rather than menuItems[i] for the source row; the two match
                        // because each entry of menuItems equals its position.
                        Tools.drawImagePart(g, 90, 160 + i * 16, 64, 16, 0,
                                i * 16, menuLabelImage);
                    }
                    Tools.drawSettings(g);
                    break;
                case STATE_START:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    manager.subMenu.paint(g);
                    break;
            }

            // Drawn over whatever state is active; invalidTimer advances here once per frame, not
            // in update().
            if (showInvalid) {
                Tools.drawLabelBox(g, "无效记录", 0, 0);
                invalidTimer++;
                if (invalidTimer >= 10) {
                    showInvalid = false;
                    invalidTimer = 0;
                }
            }
        } catch (Exception e) {
            System.out.println("绘制菜单失败" + e.toString());
        }

    }

    /**
     * Creates a LoadingLabel only if none exists. It reopens /scene.bin when manager.resources is
     * null and always releases and nulls the reader after reading, so every call starts with a
     * fresh reader. On any exception the message is printed and the state is left unchanged.
     */
    public final void load() {
        try {
            if (manager.subMenu == null) {
                manager.subMenu = new LoadingLabel();
                disposed = false;
            }
            if (manager.resources == null) {
                manager.resources = new ResourceReader();
                manager.resources.open("/scene.bin");
            }
            menuData = manager.resources.readFile("scene/menu.txt");
            manager.resources.release();
            manager.resources = null;
            // 解析场景描述文件
            menuText = new String(menuData, "UTF-8");
            menuData = null;
            // The bytes are decoded as UTF-8 and split on space, tab, newline, carriage return and
            // form feed.
            tokens = new DelimitedTokenizer(menuText, " \t\n\r\f", "");
            menuText = null;
            // The first two tokens come before the commands and are skipped; the second is only
            // printed.
            tokens.nextToken();
            System.out.println(tokens.nextToken());
            loaded = true;
            state = STATE_LOADING;
        } catch (Exception e) {
            System.out.println("读取菜单文本失败" + e.toString());
        }
    }

    /**
     * Drops the loading label, the tokenizer and all four images, then stops and closes the music
     * player if one exists.
     */
    public final void unload() {
        if (manager.subMenu != null) {
            manager.subMenu = null;
        }
        if (tokens != null) {
            tokens = null;
        }
        background = null;
        title = null;
        menuLabelImage = null;
        subImage = null;
        if ( manager.soundPlayer != null ) {
            manager.soundPlayer.stop();
            manager.soundPlayer.closePlayer();
        }
    }

    public final void update() {
        try {
            switch (state) {
                case STATE_LOADING:
                    if (loaded) {
                        // Reads one command per tick, then sleeps 100 ms and runs garbage
                        // collection. LoadBK, LoadMT, LoadMS and LoadST each consume the following
                        // token as a file name under /image/. An unknown token matches no branch
                        // and is skipped.
                        command = tokens.nextToken();
                        System.out.println(command);
                        if (command.equals("LoadBK")) {
                            loadBackground();
                        } else if (command.equals("LoadMT")) {
                            loadTitle();
                        } else if (command.equals("LoadMS")) {
                            loadMenuLabels();
                        } else if (command.equals("LoadST")) {
                            loadSubImage();
                        } else if (command.equals("End")) {
                            // The tokenizer and loading label are cleared here, and music starts
                            // only after every image command has run.
                            state = STATE_INTRO;
                            loaded = false;
                            manager.subMenu = null;
                            tokens = null;
                            command = null;
                            Tools.playMusic(true, manager, "/mid/menu.mid");
                        }
                        Thread.sleep(100);
                        System.gc();
                    }
                    break;
                case STATE_INTRO:
                    // 更新计时器
                    advanceTimer();
                    break;
                case STATE_MENU:
                    break;
                case STATE_START:
                    // A new game sets only startRequested. Loading a save sets both flags, so loadGameData
                    // runs twice before loadGame, and scene is shown instead of movieScreen.
                    if (manager.startRequested) {
                        manager.loadGameData();
                    }
                    if (manager.loading) {
                        manager.loadGameData();
                        manager.loadGame();
                    }
                    // Set before showPage so this scene stops drawing during the hand-off.
                    disposed = true;
                    if (manager.startRequested && manager.loading) {
                        manager.showPage(manager.scene);
                        manager.startRequested = false;
                        manager.loading = false;
                    } else {
                        // The new-game path resets GameData before showing movieScreen, whose
                        // movieName onKey set to movie_1.txt.
                        GameData.reset();
                        manager.showPage(manager.movieScreen);
                        manager.startRequested = false;
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println("更新Menu类失败" + e.toString());
        }

    }

    /**
     * Keeps timer in 0..20: from 20 it goes to 21 and is reset to 0.
     */
    private void advanceTimer() {
        timer++;
        if (timer > 20) {
            timer = 0;
        }
    }

    /**
     * An image wider than 240 gets a negative x; 300 px wide gives -30. Each loader catches its
     * own error, so a missing file leaves that image null and loading goes on with the next
     * command.
     */
    private void loadBackground() {
        try {
            background = Tools.loadImage("/image/" + tokens.nextToken());
            backgroundX = (240 - background.getWidth()) / 2;
            backgroundY = (320 - background.getHeight()) / 2;
        } catch (Exception e) {
            System.out.println("loadBK" + e.toString());
        }
    }

    private void loadTitle() {
        try {
            title = Tools.loadImage("/image/" + tokens.nextToken());
        } catch (Exception e) {
            System.out.println("LoadMT" + e.toString());
        }
    }

    private void loadMenuLabels() {
        try {
            menuLabelImage = Tools.loadImage("/image/" + tokens.nextToken());
        } catch (Exception e) {
            System.out.println("LoadMS" + e.toString());
        }
    }

    private void loadSubImage() {
        try {
            subImage = Tools.loadImage("/image/" + tokens.nextToken());
        } catch (Exception e) {
            System.out.println("LoadST" + e.toString());
        }
    }

    /**
     * Any key while the invalid-save box shows only dismisses it. In STATE_INTRO any key opens the
     * menu and resets timer.
     */
    public final void onKey(int key) {
        RecordStore recordStore = null;
        if (showInvalid) {
            showInvalid = false;
            invalidTimer = 0;
            return;
        }
        switch (state) {
            case STATE_INTRO:
                state = STATE_MENU;
                timer = 0;
                break;
            case STATE_MENU:
                switch (key) {
                    // 53, 56 and 50 are the MIDP codes for keys 5, 8 and 2; each is grouped with
                    // negative device codes for select, down and up.
                    case 53:
                    case -22:
                    case -5:
                        switch (menuItems[selected]) {
                            case GOTO_MOVIE:
                                manager.startRequested = true;
                                manager.movieScreen.movieName = "movie_1.txt";
                                state = STATE_START;
                                manager.subMenu = new LoadingLabel();
                                break;
                            case GOTO_LOAD:
                                try {
                                    // Opening with create set to true makes an empty store when
                                    // none exists; that store has no records, so the invalid-save
                                    // box shows. Exceptions are ignored and leave the menu
                                    // unchanged, and the finally block closes the store on every
                                    // path.
                                    recordStore = RecordStore.openRecordStore(
                                            manager.saveName, true);
                                    if (recordStore.getNumRecords() > 0) {
                                        manager.startRequested = true;
                                        manager.loading = true;
                                        state = STATE_START;
                                        manager.subMenu = new LoadingLabel();
                                    } else {
                                        showInvalid = true;
                                    }
                                } catch (Exception e) {

                                } finally {
                                    try {
                                        if (recordStore != null) {
                                            recordStore.closeRecordStore();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            case GOTO_SETTINGS:
                                // Keeps the value soundEnabled had on entering settings.
                                Tools.soundBackup = Tools.soundEnabled;
                                state = STATE_SETTINGS;
                                break;
                            case GOTO_HELP:
                                // Stops and closes the music before a HelpPage opens; a page is
                                // created only when manager.dialog is null, so an open dialog is
                                // not replaced.
                                manager.soundPlayer.stop();
                                manager.soundPlayer.closePlayer();
                                if ( manager.dialog == null ) {
                                manager.dialog = new HelpPage(manager,
                                        "help/help.txt");
                                }
                                break;
                            case GOTO_ABOUT:
                                manager.soundPlayer.stop();
                                manager.soundPlayer.closePlayer();
                                if ( manager.dialog == null ) {
                                manager.dialog = new HelpPage(manager,
                                        "help/about.txt");
                                }
                                break;
                            case GOTO_EXIT:
                                Midlet.exit();
                                break;
                        }
                        break;
                    case 56:
                    case -2:
                        // Selection wraps in both directions: down from 5 gives 0, up from 0 gives
                        // 5.
                        selected++;
                        if (selected >= menuItems.length) {
                            selected = 0;
                        }
                        break;
                    case 50:
                    case -1:
                        selected--;
                        if (selected < 0) {
                            selected = menuItems.length - 1;
                        }
                        break;

                }
                break;
            case STATE_SETTINGS:
                // handleKey returns true when settings should close, which returns to the menu;
                // the menu music path is passed along.
                if (manager.tools.handleKey(key, "/mid/menu.mid")) {
                    state = STATE_MENU;
                }
                break;
        }
    }

}
