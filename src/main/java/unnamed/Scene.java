/*
 * Loads a scene script from the /scene.bin archive and builds the scene from it, then runs and
 * draws that scene frame by frame. load() reads the file, decodes it and tokenizes it. While state
 * is -1, update() reads one command per frame and dispatches it to a set* or load* method, which
 * consumes that command's own tokens. The End command calls endScene(), which sets state to 1.
 * From then on update() runs the fades, the treasure wait and the world in turn, and render()
 * draws the map, sprites, weather, fade bars and the menu label. Key input goes to manager.world
 * only after the opening fade-out has finished, and a set transitioning flag makes update() hand
 * control to another page through manager.showPage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene extends Widget {

    // ===== State =====
    private byte state = -1;
    /**
     * Splits the decoded scene text on whitespace. It is non-null only between load and endScene,
     * which sets it to null.
     */
    private DelimitedTokenizer tokenizer;
    private byte[] sceneBytes;
    private String sceneText;
    private String command;
    /**
     * Once this is true, update only calls showPage for the first set target flag, checked in the
     * order scene, menu, world, movie. It is set when stepFadeIn completes.
     */
    public boolean transitioning = false;
    public boolean toSceneFlag = false;
    public boolean toMenuFlag = false;
    public boolean toWorldFlag = false;
    public boolean toMovieFlag = false;
    /**
     * Set true at the end of load. A failure earlier in load leaves it false, and update then
     * reads no commands.
     */
    private boolean loaded = false;

    // ===== Scene map resources =====
    public Image tileImage;
    /**
     * Drawn beneath all sprites.
     */
    private byte[][] layer0;
    /**
     * Drawn over the sprites, but only when layerCount is 3.
     */
    private byte[][] layer1;
    /**
     * Never drawn here. loadMap hands it to manager.world as its tiles.
     */
    private byte[][] layer2;
    /**
     * Holds -1 from load until a LoadMap command sets it.
     */
    private byte layerCount;
    public int mapWidth;
    public int mapHeight;

    // ===== Weather =====
    private Image weatherImage;
    private boolean weatherOn;
    /**
     * Counts 1 to 6 and wraps to 0 on the frame it would pass 6, so one cycle lasts 7 frames.
     */
    private byte weatherTick; // weather animation tick
    private byte weatherFrame; // current weather frame (0-1)
    public String bgmPath;
    public int sceneId;
    private String firstToken;

    // ===== Map links (exits) =====
    public StatBlock[] mapLinks;

    // ===== Movie / event links =====
    public RecordData[] movieLinks;

    // ===== World links =====
    public Point3[] worldLinks;

    // ===== Balk / event link records =====
    public ItemRecord[] balks;

    public boolean inputBlocked; // input is ignored until the opening fade has finished

    // ===== Treasure boxes =====
    public TreasureBox[] treasures;
    /**
     * Index into treasures of the box being opened. While waitingTreasure is true, its boxId is
     * used to mark GameData.slotIds.
     */
    public byte treasureIndex;
    public boolean waitingTreasure;// 是否在等待宝箱动画完成
    public byte phase; // sub-phase while waiting on a treasure
    public byte phaseTimer; // frame counter while waiting on a treasure
    /**
     * Receives addOne() when the treasure wait ends, either by timer in update or by a key in
     * onKey.
     */
    public Item treasureItem;

    // ===== NPCs =====
    public Npc[] npcs;
    public byte talkingNpc;

    // ===== Movie scripts =====
    public ItemData[] movieScripts;

    // ===== Battle =====
    public boolean blank; // draws a black screen instead of the scene
    /**
     * Static, so it is shared by every Scene. unload releases each enemy image and clears it.
     */
    public static Monster[] enemies; // Enemy data
    /**
     * Copies each enemy's slot in the order they were read from the script.
     */
    public byte[] enemyFlags;
    public byte enemyCount;
    /**
     * Set by the SetFight command and cleared by unload.
     */
    public boolean fightsEnabled;
    public byte stepCount;
    public String fightName;

    // ===== Fade transition system =====
    public boolean fadingOut;
    public boolean fadingIn;
    public short fadeX1;
    public short fadeY1;
    public short fadeW1;
    public short fadeH1; // top bar
    public short fadeX2;
    public short fadeY2;
    public short fadeW2;
    public short fadeH2; // bottom bar

    /**
     * Draws by state, then draws the treasure label on top whenever a treasure wait is active,
     * whatever the state.
     */
    @Override
    public final void render(Graphics g) {
        try {
            // The clip is reset first because the menu label code narrows it, and an earlier frame
            // may have thrown before restoring it.
            g.setClip(0, 0, 240, 320);
            switch (state) {
            // While the script loads, this paints black with the loading widget. endScene sets
            // subMenu to null, so nothing is drawn after that.
            case -1:
                if (manager.subMenu == null) {
                    return;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                manager.subMenu.paint(g);
                break;
            case 1:
                // blank replaces the whole running scene with black, including the fade bars, the
                // menu label and the treasure label.
                if (blank) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    return;
                }
                manager.tools.drawMap(g, manager.world.scrollX, manager.world.scrollY, manager.world.scrollTileX,
                        manager.world.scrollTileY, layer0, tileImage);
                int i;
                // A box is drawn only when manager.isRectVisible accepts its pixel rectangle of
                // TreasureBox.boxWidth by boxHeight.
                if (treasures != null) {
                    for (i = 0; i < treasures.length; ++i) {
                        if (manager.isRectVisible(treasures[i].pixelX, treasures[i].pixelY, TreasureBox.boxWidth,
                                TreasureBox.boxHeight))
                            treasures[i].draw(g, manager.world.scrollX, manager.world.scrollY);
                    }
                }
                // NPCs above the player are drawn before it, the rest after it
                if (npcs != null) {
                    for (i = 0; i < npcs.length; ++i) {
                        // The strict < here and the >= in the second loop split the NPCs, so each
                        // visible NPC is drawn exactly once. The 16 by 32 box is the rectangle
                        // tested for visibility.
                        if (manager.isRectVisible(npcs[i].x, npcs[i].y, 16, 32) && npcs[i].y < manager.world.pixelY)
                            npcs[i].draw(g, manager.world.scrollX, manager.world.scrollY);
                    }
                }
                manager.world.draw(g);
                if (npcs != null) {
                    for (i = 0; i < npcs.length; ++i) {
                        if (manager.isRectVisible(npcs[i].x, npcs[i].y, 16, 32) && npcs[i].y >= manager.world.pixelY)
                            npcs[i].draw(g, manager.world.scrollX, manager.world.scrollY);
                    }
                }
                if (layerCount == 3)
                    manager.tools.drawMap(g, manager.world.scrollX, manager.world.scrollY, manager.world.scrollTileX,
                            manager.world.scrollTileY, layer1, tileImage);
                // The weather image holds 240-pixel-wide frames side by side. Frame 1 takes source
                // x 240 to 479.
                if (weatherOn)
                    Tools.drawImagePart(g, 0, 0, 240, 320,
                            weatherFrame * 240, 0, weatherImage);
                // The fade bars cover the map, sprites and weather but not the menu label drawn
                // after them.
                if (fadingOut || fadingIn) {
                    System.out.println("绘制主类闪屏");
                    g.setColor(0);
                    g.fillRect(fadeX1, fadeY1, fadeW1, fadeH1);
                    g.fillRect(fadeX2, fadeY2, fadeW2, fadeH2);
                }
                // Clips to a bottom band one font height plus 6 pixels tall, so the label box
                // cannot spill over the scene.
                g.setClip(0, 320 - AppMidlet.defaultFont.getHeight() - 6,
                        240, AppMidlet.defaultFont.getHeight() + 6);
                String s = "菜单";
                g.setColor(13208913);
                // The box ends at x 239. For a text width of 24 and a font height of 16, it is the
                // rectangle x 210, y 298, w 29, h 21.
                g.fillRect(240 - AppMidlet.defaultFont.stringWidth(s) - 6,
                        320 - AppMidlet.defaultFont.getHeight() - 6,
                        AppMidlet.defaultFont.stringWidth(s) + 5, AppMidlet.defaultFont.getHeight() + 5);
                g.setColor(0);
                // Anchor 40 is Graphics.BOTTOM|RIGHT, so the text's bottom-right corner sits at
                // 237,317, inside the box.
                g.drawString(s, 237, 317, 40);
                g.drawRect(240 - AppMidlet.defaultFont.stringWidth(s) - 6,
                        320 - AppMidlet.defaultFont.getHeight() - 6,
                        AppMidlet.defaultFont.stringWidth(s) + 5, AppMidlet.defaultFont.getHeight() + 5);
                g.setClip(0, 0, 240, 320);
                break;
            default:
                break;
            }
            if (!waitingTreasure)
                return;
            switch (phase) {
            case 0:
                // In phase 0 with no item, nothing is drawn. Any other phase draws nothing either.
                if (treasureItem == null)
                    break;
                Tools.drawLabelBox(g, treasureItem.name, 0, 0);
                return;
            default:
                return;
            }
        } catch (Exception e) {
            System.out.println("Scene--Paint    " + e.toString());
        }
    }

    /**
     * Resets all flags, makes sure a loading widget and a resource reader exist, reads
     * scene_<sceneId>.txt and prepares the tokenizer for update. sceneId must be set before this
     * is called.
     */
    @Override
    public final void load() {
        try {
            transitioning = false;
            toSceneFlag = false;
            toMenuFlag = false;
            toMovieFlag = false;
            loaded = false;
            toWorldFlag = false;
            waitingTreasure = false;
            blank = false;

            if (manager.subMenu == null)
                manager.subMenu = new LoadingLabel();
            // The reader is opened lazily and released right after this single read. It is then
            // set to null, so every load reopens /scene.bin.
            if (manager.resources == null) {
                manager.resources = new ResourceReader();
                manager.resources.open("/scene.bin");
            }

            // For example, a sceneId of 7 gives "scene/scene_7.txt". The same field later holds
            // the decoded text.
            sceneText = "scene/scene_" + sceneId + ".txt";
            sceneBytes = manager.resources.readFile(sceneText);
            manager.resources.release();
            manager.resources = null;
            sceneText = null;
            sceneText = new String(sceneBytes, "UTF-8");
            // The delimiters are space, tab, newline, carriage return and form feed, so commands
            // and arguments may be spread freely across lines.
            tokenizer = new DelimitedTokenizer(sceneText, " \t\n\r\f", "");
            sceneText = null;
            // The first token is skipped and the second is only kept in firstToken and printed.
            // Script commands therefore start at the third token.
            tokenizer.nextToken();
            firstToken = tokenizer.nextToken();
            System.out.println(firstToken);
            layerCount = -1;
            bgmPath = null;
            // Sends update back into command reading.
            state = -1;
            loaded = true;
            fadingOut = false;
            fadingIn = false;
            // inputBlocked stays true until the fade-out ends, which keeps key input away from the world.
            inputBlocked = true;
            System.gc();
        } catch (Exception e) {
            System.out.println("\u521b\u5efa\u573a\u666f\u8d44\u6e90\u5931\u8d25" + e.toString());
        }
    }

    /**
     * Drops every resource reference the script created. Array elements are nulled before the
     * arrays themselves.
     */
    @Override
    public final void unload() {
        tileImage = null;
        layer0 = (byte[][]) null;
        layer1 = (byte[][]) null;
        layer2 = (byte[][]) null;
        weatherImage = null;
        int i;
        if (treasures != null) {
            for (i = 0; i < treasures.length; ++i)
                treasures[i] = null;
            treasures = null;
        }
        if (mapLinks != null) {
            for (i = 0; i < mapLinks.length; ++i)
                mapLinks[i] = null;
            mapLinks = null;
        }
        if (worldLinks != null) {
            for (i = 0; i < worldLinks.length; ++i)
                worldLinks[i] = null;
            worldLinks = null;
        }
        if (npcs != null) {
            for (i = 0; i < npcs.length; ++i) {
                // Npc.unloadSprite is static and is called once per NPC, so it runs npcs.length
                // times.
                Npc.unloadSprite();
                npcs[i] = null;
            }
            npcs = null;
        }
        if (balks != null) {
            for (i = 0; i < balks.length; ++i)
                balks[i] = null;
            balks = null;
        }
        if (movieLinks != null) {
            for (i = 0; i < movieLinks.length; ++i)
                movieLinks[i] = null;
            movieLinks = null;
        }
        if (movieScripts != null) {
            for (i = 0; i < movieScripts.length; ++i)
                movieScripts[i] = null;
            movieScripts = null;
        }
        // Each enemy must be non-null here, because releaseImage is called on every element.
        if (enemies != null) {
            for (i = 0; i < enemies.length; ++i) {
                enemies[i].releaseImage();
                enemies[i] = null;
            }
            enemies = null;
        }
        fightsEnabled = false;
        fightName = null;
        enemyFlags = null;
        sceneBytes = null;
        sceneText = null;
        tokenizer = null;
        transitioning = false;
        loaded = false;
        weatherOn = false;
        // The collection request comes after every reference is cleared, so the released images
        // and arrays are eligible.
        System.gc();
    }

    @Override
    public final void update() {
        try {
            // While transitioning is true and no target flag is set, update returns every frame
            // and does nothing else.
            if (transitioning) {
                if (toSceneFlag) {
                    manager.showPage(manager.scene);
                    return;
                }
                if (toMenuFlag) {
                    manager.showPage(manager.menuScene);
                    return;
                }
                if (toWorldFlag) {
                    manager.showPage(manager.worldScene);
                    return;
                }
                if (toMovieFlag)
                    manager.showPage(manager.movieScreen);
                return;
            }
            switch (state) {
            case -1:
                if (!loaded)
                    break;
                // one script command per frame
                fadingIn = false;
                // Only one token is read here. A word that matches no command is skipped on its
                // own, and the tokens after it are then read as commands.
                command = tokenizer.nextToken();
                if (command.equals("LoadImage")) {
                    loadImage();
                } else if (command.equals("LoadMap")) {
                    loadMap();
                } else if (command.equals("MapLink")) {
                    setMapLink();
                } else if (command.equals("SetSound")) {
                    setSound();
                } else if (command.equals("WorldLink")) {
                    setWorldLink();
                } else if (command.equals("MovieLink")) {
                    setMovieLink();
                } else if (command.equals("SetTre")) {
                    setTreasure();
                } else if (command.equals("SetNpc")) {
                    setNpc();
                } else if (command.equals("SetEnemy")) {
                    setEnemy();
                } else if (command.equals("SetFight")) {
                    setFight();
                } else if (command.equals("SetBalk")) {
                    setBalk();
                } else if (command.equals("SetWeather")) {
                    setWeather();
                } else if (command.equals("SetMovieScript")) {
                    setMovieScript();
                } else if (command.equals("End")) {
                    endScene();
                    System.gc();
                }
                // Sleeps 100 ms after each command, so a script of 10 commands takes at least one
                // second to load.
                Thread.sleep(100L);
                System.gc();
                return;
            case 0:
                return;
            case 1:
                // Only one of these runs per frame, in priority order: fade-out, fade-in, treasure
                // wait, then world update. The world does not move during fades or treasure waits.
                if (fadingOut) {
                    // When the fade-out completes, input opens and world.checkRegions runs once.
                    if (stepFadeOut()) {
                        inputBlocked = false;
                        manager.world.checkRegions();
                    }
                } else if (fadingIn) {
                    if (stepFadeIn())
                        transitioning = true;
                } else if (waitingTreasure) {
                    // Starting from 0, the counter climbs for 20 frames, and the 21st frame marks
                    // the box as opened and adds the item.
                    if (phaseTimer < 20) {
                        ++phaseTimer;
                    } else {
                        phaseTimer = 0;
                        // treasureIndex must point into treasures. The box's boxId indexes
                        // GameData.slotIds.
                        GameData.slotIds[treasures[treasureIndex].boxId] = 1;
                        treasureItem.addOne();
                        waitingTreasure = false;
                    }
                } else {
                    manager.world.update();
                }
                if (weatherOn) {
                    // weatherTick values 1, 2 and 0 show frame 0 and values 3 to 6 show frame 1,
                    // so each cycle is 3 frames of one and 4 of the other.
                    if (++weatherTick > 6)
                        weatherTick = 0;
                    if (weatherTick < 3) {
                        weatherFrame = 0;
                        return;
                    }
                    weatherFrame = 1;
                }
                return;
            default:
                return;
            }
        } catch (Exception e) {
            System.out.println("\u66f4\u65b0\u573a\u666f\u7c7b\u5931\u8d25" + e.toString());
        }
    }

    /**
     * weatherOn is set before the image loads, so a failed load leaves weather on with whatever
     * image was there before.
     */
    private void setWeather() {
        try {
            System.out.println("SetWeather");
            weatherOn = true;
            weatherImage = Image.createImage("/image/" + tokenizer.nextToken());
        } catch (Exception e) {
            System.out.println("\u8bbe\u7f6e\u5929\u6c14\u5931\u8d25" + e.toString());
        }
    }

    /**
     * Reads a count, then 9 tokens per script. The first token is parsed but dropped, and the last
     * is a label. Like every handler here, a value outside its byte or short range throws, and the
     * rest of the array stays null.
     */
    private void setMovieScript() {
        try {
            System.out.println("SetMovieScript");
            int count = Integer.parseInt(tokenizer.nextToken());
            movieScripts = new ItemData[count];
            for (int i = 0; i < count; ++i) {
                movieScripts[i] = new ItemData();
                Byte.parseByte(tokenizer.nextToken());
                movieScripts[i].level = Byte.parseByte(tokenizer.nextToken());
                movieScripts[i].count = Byte.parseByte(tokenizer.nextToken());
                movieScripts[i].maxCount = Byte.parseByte(tokenizer.nextToken());
                movieScripts[i].x = Byte.parseByte(tokenizer.nextToken());
                movieScripts[i].height = Byte.parseByte(tokenizer.nextToken());
                movieScripts[i].y = Byte.parseByte(tokenizer.nextToken());
                movieScripts[i].width = Byte.parseByte(tokenizer.nextToken());
                movieScripts[i].label = tokenizer.nextToken();
                System.out.println(movieScripts[i].label);
            }
        } catch (Exception e) {
            System.out.println("SetMovieScript" + e.toString());
        }
    }

    /**
     * During a treasure wait, any key finishes the wait at once with the same steps as the timer
     * in update. The key never reaches the world, in any state.
     */
    public final void onKey(int key) {
        if (waitingTreasure) {
            phaseTimer = 0;
            GameData.slotIds[treasures[treasureIndex].boxId] = 1;
            treasureItem.addOne();
            waitingTreasure = false;
            return;
        }
        switch (state) {
        case 1:
            // inputBlocked is still true until the opening fade completes, so keys are dropped until
            // then.
            if (inputBlocked)
                return;
            manager.world.keyPressed(key);
            break;
        default:
            break;
        }
    }

    /**
     * Unlike onKey, a release does not end a treasure wait. It goes to the world whenever state is
     * 1 and input is open.
     */
    public final void onRelease(int key) {
        switch (state) {
        case 1:
            if (inputBlocked)
                return;
            manager.world.keyReleased(key);
            break;
        default:
            break;
        }
    }

    /**
     * Loads the tileset from /image/ plus the next token. Both map layers are drawn from it.
     */
    private void loadImage() {
        try {
            System.out.println("\u52a0\u8f7d\u573a\u666f\u56fe\u7d20");
            tileImage = Tools.loadImage("/image/" + tokenizer.nextToken());
        } catch (Exception e) {
            System.out.println("LoadImage" + e.toString());
        }
    }

    /**
     * With 3 layers, three /map/ files fill layer0, layer1 and layer2. Any other count reads two
     * files, for layer0 and layer2, and leaves layer1 as it was.
     */
    private void loadMap() {
        try {
            System.out.println("\u52a0\u8f7d\u573a\u666f\u56fe\u5c42\u6570\u7ec4");
            layerCount = Byte.parseByte(tokenizer.nextToken());
            String file;
            if (layerCount == 3) {
                file = "/map/" + tokenizer.nextToken();
                layer0 = manager.tools.loadMap(file);
                file = "/map/" + tokenizer.nextToken();
                layer1 = manager.tools.loadMap(file);
                file = "/map/" + tokenizer.nextToken();
                layer2 = manager.tools.loadMap(file);
            } else {
                file = "/map/" + tokenizer.nextToken();
                layer0 = manager.tools.loadMap(file);
                file = "/map/" + tokenizer.nextToken();
                layer2 = manager.tools.loadMap(file);
            }
            // The size is read from Tools after the last map file has been loaded.
            mapWidth = Tools.getMapCols();
            mapHeight = Tools.getMapRows();
            manager.world.mapCols = mapWidth;
            manager.world.mapRows = mapHeight;
            manager.world.tiles = (byte[][]) null;
            // layer2 always goes to the world as tiles, whatever the layer count.
            manager.world.tiles = layer2;
            // A 12-column map gets a 10 by 10 view. Offsets 40 and 80 equal (240-160)/2 and
            // (320-160)/2, the margins around a 160-pixel square. Any other width uses 16 columns
            // by 21 rows at 0,0.
            if (mapWidth == 12) {
                Tools.screenRows = 10;
                Tools.screenCols = 10;
                Tools.offsetX = 40;
                Tools.offsetY = 80;
            } else {
                Tools.screenRows = 21;
                Tools.screenCols = 16;
                Tools.offsetX = 0;
                Tools.offsetY = 0;
            }
        } catch (Exception e) {
            System.out.println("LoadMap" + e.toString());
        }
    }

    /**
     * Reads a count, then 8 tokens per link. The first token is only printed, then come six shorts
     * and one byte.
     */
    private void setMapLink() {
        try {
            System.out.println("setMapLink");
            int count = Integer.parseInt(tokenizer.nextToken());
            mapLinks = new StatBlock[count];
            for (int i = 0; i < count; ++i) {
                mapLinks[i] = new StatBlock();
                System.out.println(tokenizer.nextToken());
                mapLinks[i].strength = Short.parseShort(tokenizer.nextToken());
                mapLinks[i].intellect = Short.parseShort(tokenizer.nextToken());
                mapLinks[i].vitality = Short.parseShort(tokenizer.nextToken());
                mapLinks[i].spirit = Short.parseShort(tokenizer.nextToken());
                mapLinks[i].luck = Short.parseShort(tokenizer.nextToken());
                mapLinks[i].speed = Short.parseShort(tokenizer.nextToken());
                mapLinks[i].level = Byte.parseByte(tokenizer.nextToken());
            }
        } catch (Exception e) {
            System.out.println("\u8bbe\u7f6e\u5730\u56fe\u8fde\u63a5\u533a\u5931\u8d25" + e.toString());
        }
    }

    /**
     * Reads a count, then 6 tokens per link: one printed, four bytes and a label.
     */
    private void setMovieLink() {
        try {
            System.out.println("setMovieLink");
            int count = Integer.parseInt(tokenizer.nextToken());
            movieLinks = new RecordData[count];
            for (int i = 0; i < count; ++i) {
                movieLinks[i] = new RecordData();
                System.out.println(tokenizer.nextToken());
                movieLinks[i].kind = Byte.parseByte(tokenizer.nextToken());
                movieLinks[i].level = Byte.parseByte(tokenizer.nextToken());
                movieLinks[i].count = Byte.parseByte(tokenizer.nextToken());
                movieLinks[i].flags = Byte.parseByte(tokenizer.nextToken());
                movieLinks[i].label = tokenizer.nextToken();
                System.out.println(movieLinks[i].label);
            }
        } catch (Exception e) {
            System.out.println("\u8bbe\u7f6e\u5267\u60c5\u8fde\u63a5\u533a\u5931\u8d25" + e.toString());
        }
    }

    /**
     * Reads a count, then 4 tokens per link, the first only printed. There is no catch here, so a
     * parse error stops this command in update.
     */
    private void setWorldLink() {
        System.out.println("setWorldLink");
        int count = Integer.parseInt(tokenizer.nextToken());
        worldLinks = new Point3[count];
        for (int i = 0; i < count; ++i) {
            worldLinks[i] = new Point3();
            System.out.println(tokenizer.nextToken());
            worldLinks[i].tileId = Byte.parseByte(tokenizer.nextToken());
            worldLinks[i].worldIndex = Byte.parseByte(tokenizer.nextToken());
            worldLinks[i].startCell = Byte.parseByte(tokenizer.nextToken());
            System.out.println(worldLinks[i].tileId);
        }
    }

    /**
     * Reads a count, then 6 tokens per box. The last two are tile coordinates multiplied by 16
     * through << 4, so tile 5 becomes pixel 80. Values from 2048 upward wrap negative in the short
     * cast.
     */
    private void setTreasure() {
        try {
            System.out.println("SetTre");
            int count = Integer.parseInt(tokenizer.nextToken());
            treasures = new TreasureBox[count];
            for (int i = 0; i < count; ++i) {
                treasures[i] = new TreasureBox(manager);
                treasures[i].index = Byte.parseByte(tokenizer.nextToken());
                treasures[i].boxId = Byte.parseByte(tokenizer.nextToken());
                treasures[i].itemTable = Byte.parseByte(tokenizer.nextToken());
                treasures[i].itemIndex = Byte.parseByte(tokenizer.nextToken());
                treasures[i].pixelX = (short) (Short.parseShort(tokenizer.nextToken()) << 4);
                treasures[i].pixelY = (short) (Short.parseShort(tokenizer.nextToken()) << 4);
            }
        } catch (Exception e) {
            System.out.println("\u8bbe\u7f6e\u5b9d\u7bb1\u5931\u8d25" + e.toString());
        }
    }

    /**
     * Reads a count, then 8 tokens per NPC. The first and seventh are parsed and dropped, and x
     * and y are tile coordinates scaled by 16.
     */
    private void setNpc() {
        try {
            System.out.println("SetNpc");
            int count = Integer.parseInt(tokenizer.nextToken());
            npcs = new Npc[count];
            for (int i = 0; i < count; ++i) {
                npcs[i] = new Npc(manager);
                Byte.parseByte(tokenizer.nextToken());
                npcs[i].index = Byte.parseByte(tokenizer.nextToken());
                npcs[i].frame = Byte.parseByte(tokenizer.nextToken());
                npcs[i].x = (short) (Short.parseShort(tokenizer.nextToken()) << 4);
                npcs[i].y = (short) (Short.parseShort(tokenizer.nextToken()) << 4);
                npcs[i].animRow = Byte.parseByte(tokenizer.nextToken());
                Byte.parseByte(tokenizer.nextToken());
                npcs[i].name = tokenizer.nextToken();
                System.out.println(npcs[i].name);
            }
        } catch (Exception e) {
            System.out.println("\u8bbe\u7f6eNPC\u5931\u8d25" + e.toString());
        }
    }

    /**
     * Reads a count, then 6 tokens per record: one dropped, four bytes and a label.
     */
    private void setBalk() {
        try {
            System.out.println("SetBalk");
            int count = Integer.parseInt(tokenizer.nextToken());
            balks = new ItemRecord[count];
            for (int i = 0; i < count; ++i) {
                balks[i] = new ItemRecord();
                Byte.parseByte(tokenizer.nextToken());
                balks[i].category = Byte.parseByte(tokenizer.nextToken());
                balks[i].rarity = Byte.parseByte(tokenizer.nextToken());
                balks[i].tier = Byte.parseByte(tokenizer.nextToken());
                balks[i].weight = Byte.parseByte(tokenizer.nextToken());
                balks[i].label = tokenizer.nextToken();
                System.out.println(balks[i].label);
            }
        } catch (Exception e) {
            System.out.println("\u52a0\u8f7d\u4e16\u754c\u4e8b\u4ef6\u8fde\u63a5\u533a\u5931\u8d25" + e.toString());
        }
    }

    private void setFight() {
        try {
            System.out.println("SetFight");
            // fightsEnabled is set before the name is read, so it stays true even if that token is
            // missing.
            fightsEnabled = true;
            fightName = tokenizer.nextToken();
            System.out.println(fightName);
        } catch (Exception e) {
            System.out.println("\u8bbe\u7f6e\u6218\u6597\u5931\u8d25" + e.toString());
        }
    }

    /**
     * Reads a count, then 11 tokens per enemy, ending with an image name under /image/. The height
     * is half the image height. Both sizes are cast to byte, so a 200-pixel-wide image stores -56.
     */
    private void setEnemy() {
        try {
            System.out.println("SetEnemy");
            int count = Integer.parseInt(tokenizer.nextToken());
            enemies = new Monster[count];
            enemyFlags = new byte[count];
            enemyCount = (byte) count;
            for (int i = 0; i < count; ++i) {
                enemies[i] = new Monster(manager);
                enemies[i].slot = Byte.parseByte(tokenizer.nextToken());
                enemies[i].name = tokenizer.nextToken();
                enemies[i].available = Byte.parseByte(tokenizer.nextToken());
                enemies[i].hp = Short.parseShort(tokenizer.nextToken());
                enemies[i].attack = Short.parseShort(tokenizer.nextToken());
                enemies[i].defense = Short.parseShort(tokenizer.nextToken());
                enemies[i].skillIndex = Short.parseShort(tokenizer.nextToken());
                enemies[i].xpReward = Short.parseShort(tokenizer.nextToken());
                enemies[i].goldReward = Short.parseShort(tokenizer.nextToken());
                enemies[i].dropItemId = Byte.parseByte(tokenizer.nextToken());
                String image = "/image/" + tokenizer.nextToken();
                enemies[i].image = Tools.loadImage(image);
                enemies[i].width = (byte) enemies[i].image.getWidth();
                enemies[i].height = (byte) (enemies[i].image.getHeight() / 2);
                System.out.println(image);
                enemyFlags[i] = enemies[i].slot;
            }
        } catch (Exception e) {
            System.out.println("\u8bbe\u7f6e\u654c\u4eba\u5931\u8d25" + e.toString());
        }
    }

    /**
     * Besides switching state, this sets fadingOut before resetFadeRects so the bars take their
     * fade-out start positions, and clearing subMenu ends the loading paint.
     */
    private void endScene() {
        // just set state and cleanup references
        manager.subMenu = null;
        state = 1;
        fadingOut = true;
        fadingIn = false;
        resetFadeRects();
        tokenizer = null;
        sceneText = null;
        sceneBytes = null;
        // world.syncPosition runs once here, before the first state 1 frame.
        manager.world.syncPosition();
        // Plays bgmPath, which stays null when the script had no SetSound command.
        Tools.playMusic(true, manager, bgmPath);
    }

    /**
     * Builds the music path from /mid/ plus the next token. endScene plays it.
     */
    private void setSound() {
        bgmPath = "/mid/" + tokenizer.nextToken();
    }

    /**
     * From the start values (top height 160, bottom y 160), 16 steps bring the top height to 0 and
     * the bottom y to 320. Done is tested on fadeY2 rather than fadeH2, which is still 160 at that
     * point.
     */
    private boolean stepFadeOut() {
        boolean done = false;
        if (fadeH1 > 0)
            fadeH1 -= 10;
        if (fadeH2 > 0) {
            fadeH2 -= 10;
            fadeY2 += 10;
        }
        if (fadeH1 <= 0 && fadeY2 >= 320) {
            done = true;
            fadingOut = false;
        }
        return done;
    }

    /**
     * From heights 0 and bottom y 320, 16 steps bring both heights to 160 and the bottom y to 160,
     * meeting at mid-screen. It does not clear fadingIn, because update sets transitioning
     * instead.
     */
    private boolean stepFadeIn() {
        boolean done = false;
        if (fadeH1 < 160)
            fadeH1 += 10;
        if (fadeH2 < 160) {
            fadeH2 += 10;
            fadeY2 -= 10;
        }
        if (fadeH1 >= 160 && fadeH2 >= 160)
            done = true;
        return done;
    }

    /**
     * Sets the start positions for whichever fade flag is set. With neither set, nothing changes,
     * and with both set, the fade-in values win because they are written last.
     */
    public final void resetFadeRects() {
        if (fadingOut) {
            fadeX1 = (short) 0;
            fadeY1 = (short) 0;
            fadeW1 = (short) 240;
            fadeH1 = 160;
            fadeX2 = (short) 0;
            // The bottom bar starts at y 160 with height 320, so it reaches past the screen
            // bottom, and the clip trims it.
            fadeY2 = 160;
            fadeW2 = (short) 240;
            fadeH2 = (short) 320;
        }
        if (fadingIn) {
            fadeX1 = (short) 0;
            fadeY1 = (short) 0;
            fadeW1 = (short) 240;
            fadeH1 = 0;
            fadeX2 = (short) 0;
            fadeY2 = 320;
            fadeW2 = (short) 240;
            fadeH2 = 0;
        }
    }
}
