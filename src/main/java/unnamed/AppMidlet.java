/*
 * Runs the game: a thread loop updates and repaints the screen about every 83 ms, and one page
 * from a table of ten slots is current at a time. The panels dialog, menuOverlay, infoPanel and
 * sidePanel take priority over that page when frames update, paint and handle keys. A page switch
 * requested inside a frame is stored in pendingPage and applied by run() before the next frame.
 * loadGameData parses a whitespace-tokenized table into the players and item arrays, the selection
 * methods fill selectedIds and selectedCount from those arrays, and saveGame and loadGame write
 * and read record 1 of a record store in the same field order. Most methods first return early, or
 * return null or false, unless a static gateValue field equals the CodeTable.codes entry with the
 * same number.
 */
package unnamed;

import Core.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the canvas (through GameScreen) and the Runnable body of the game thread, so
 * painting, key events and frame updates all go through this one object and share its fields.
 */
public final class AppMidlet extends GameScreen implements Runnable
{
    /**
     * Kept so the rest of the game can reach the MIDlet it runs in.
     */
    public Midlet midlet;
    /**
     * Always refers to this same instance, as assigned in the constructor; updateFrame passes it
     * to Tools.playMusic.
     */
    public final AppMidlet self;
	//声音播放器
	public MusicPlayer soundPlayer;
    /**
     * Built in the constructor with this instance as its argument.
     */
    public Tools tools;
    // 当前按下的键
    private int heldKey = 0;
    // 等待场景ID
    private byte pendingPage = -1;
    // 帧开始时间
    private long frameStartTime = 0;
    // 帧结束时间
    private long frameEndTime = 0;
    // 线程
    private Thread gameThread;
    // 游戏状态 3为暂停； 4为运行中
    private byte state = 0;
    // 为true时屏蔽按键
    private boolean locked = false;
    // 场景
    private Widget[] pages = new Widget[10];
    // 当前场景
    private Widget currentPage = null;
    // 是否处于显示状态
    private boolean visible = true;
    // 是否正在处理一帧
    private boolean inFrame = false;
    // 是否正在切换场景
    private boolean switching = false;
    // 是否正在绘制
    private boolean painting = false;
    // 字体
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * While non-null, this takes over drawing and key input and is the only thing updated each
     * frame; it is released once its exitRequested flag is set.
     */
    public HelpPage dialog;
    public LoadingLabel subMenu;
    // 资源包
    public ResourceReader resources;
    /**
     * Created anew by each loadGameData call; its scroll position drives isRectVisible and its
     * tile fields are written by saveGame.
     */
    public WorldMap world;
    // 角色数据
    public CharacterData[] players;
    /**
     * Parsed from player.txt after the players, in file order; the selection methods match on
     * count and kind.
     */
    public ScrollMover[] items;
    /**
     * Entries carry attackPower; getSkillsByKind and getAvailableSkills select from this table.
     */
    public Weapon[] skills;
    /**
     * Entries carry defense and magicDefense; getEnemiesByKind and getAvailableEnemies select from
     * this table.
     */
    public Armor[] enemies;
    /**
     * Entries carry attackPower and are parsed without a skipped field, eight tokens each.
     */
    public Weapon3[] shopItems;
    /**
     * Entries carry six stat bonuses; getAvailableBosses selects those with a count above zero.
     */
    public Weapon2[] bosses;
    /**
     * The last table in player.txt; each entry also holds an image path and a columns-by-rows grid
     * size.
     */
    public Skill[] magics;
    /**
     * Checked second in updateFrame and key dispatch but drawn after the page in paint; its
     * showLoading and showMessage flags make updateFrame release it and switch pages.
     */
    public OverlayPanel menuOverlay;
    /**
     * Updated and drawn together with the current page rather than instead of it, and removed once
     * finished is set.
     */
    public DialogScript sidePanel;
    /**
     * Drawn in place of the page while non-null and released after fadeOutDone; returnToMain then
     * decides whether the menu page is shown.
     */
    public BattleScene infoPanel;
    /**
     * Read and cleared only when infoPanel finishes fading out, at which point it sends the game
     * to menuScene.
     */
    public boolean returnToMain;
    public boolean startRequested;
    /**
     * Read and cleared only when menuOverlay reports showLoading, at which point it switches to
     * scene.
     */
    public boolean loading;
    public boolean saving;
    // 当前运行线程
    private Thread runningThread;
    // 选择的选项数量
    public byte selectedCount;
    // 选择的选项
    public byte[] selectedIds;
    // 存档名字
    public String saveName = "RPGGAME";
    // 帮助数据包路径
    private static final String HELP_RES = "/help.bin";
    // 与CodeTable.codes比对的校验值
    public static int gateValue8 = 20982;
    public static int gateValue9 = 57270;
    public static int gateValue10 = 9815;
    public static int gateValue11 = 17849;
    public static int gateValue12 = 954;
    /**
     * gateValue8 to gateValue13 are each compared with the CodeTable.codes entry of the same
     * index; a mismatch turns the guarded method into a no-op.
     */
    public static int gateValue13 = 57270;

    /**
     * 游戏逻辑管理类
     */
    public AppMidlet(Midlet midlet)
    {
        // Assigned first so that the helpers built below can already reach this instance through
        // it.
        self = this;
        this.midlet = midlet ;
        this.soundPlayer = new MusicPlayer();
        // Tools is built after soundPlayer, so anything it does with this instance during
        // construction already finds a player.
        this.tools = new Tools(this) ;
        // 最多支持10个场景
        for (byte i = 0; i < 10; i++)
        {
            pages[i] = null;
        }
        // State 0 is neither paused (3) nor running (4), so paint draws nothing and keyPressed
        // dispatches nothing until the first page switch sets state 4.
        state = 0;
        painting = false;
    }
    
    /**
	 * 增加场景
     */
    public final void addPage(final Widget page)
    {
        // Returns without adding the page when the gate value does not match.
        if (gateValue13 != CodeTable.codes[13]) return;
        try
        {
            // Takes the first empty slot; when all ten are full the page is dropped silently.
            // Adding the same page twice fills two slots and leaves its slot field at the later
            // index.
            for (byte i = 0; i < 10; i++)
            {
                if (pages[i] == null)
                {
                	pages[i] = page;
                	// The page stores its own slot index, which showPage later passes to
                	// switchToPage as the target ID.
                	pages[i].slot = (byte) i;
                	// Gives the page a reference back to this manager.
                	pages[i].manager = this ;
                	break;
                }
            }
        }
        catch(Exception e)
        {
        	System.out.println("增加UI: " + e.toString());
        }
    }
    
    /**
	 * 移除场景
     */
    public final void showPage(final Widget page)
    {
        if (gateValue13 != CodeTable.codes[13]) return;
        // Switches by slot number, so the page should have been passed to addPage first.
        switchToPage(page.slot);
    }
    
    /**
	 * 切换场景
     */
    private void switchToPage(final byte targetId)
    {
        if (gateValue11 != CodeTable.codes[11]) return;
        try
        {
        	// A call made while a switch is already running is dropped, not queued.
        	if(switching)
        		return;
        	
        	// Frees memory before the outgoing page is unloaded and the new one loaded.
        	System.gc();
        	
			//等待上一帧结束
            if (inFrame)
            {
                // During a frame the switch is only recorded. run() applies it at the start of the
                // next frame, so a page is never unloaded while it is updating or painting.
                // showPage called from updateFrame always takes this path.
                pendingPage = targetId;
                return;
            }

        	// While this is true, paint draws nothing and keyPressed, pointerPressed and
        	// hideNotify skip their work.
        	switching = true;

            // Slots hold their own index in slot, so targetId is a slot number. An ID with no
            // match falls back to slot 0, which holds the first page added (the logo page).
            int index = 0;
            for (int i = 0; i < 10; i++)
            {
                if (pages[i] != null)
                {
                    if (pages[i].slot == targetId)
                    {
                    	index = i;
                        // The 30 ms pause happens only when a matching slot is found.
                        Thread.sleep(30);
                        break;
                    }
                }
                
            }
			//卸载当前场景
            if (currentPage != null)
            {
                // The old page is unloaded before the new one loads, so the two never hold their
                // resources at the same time.
                currentPage.unload();
                currentPage = null;
                System.gc();
            }

            // Can only happen when slot 0 is empty; the exception is caught below, which clears
            // switching and leaves no current page.
            if (pages[index] == null)
            {
            	 throw new NullPointerException("ui转换页面空指针错误");
            }
            
            //切换下一个场景
            currentPage = null;
            currentPage = pages[index];

            // Loads the target page's resources; if load throws, currentPage is already set and
            // the catch only clears switching.
            currentPage.load();

   			switching = false;

            pendingPage = -1;
            // 清除上一个场景的按键记忆
            heldKey = 0;

            // Any completed switch leaves the game running, even if it was paused before.
            state = 4;
            
            System.gc();
        }
        catch (Exception e)
        {
            // 切换失败时忽略; switching is cleared so that later switches, keys and paints go on
            switching = false;
        }
    }
    
    /**
	 * 重写绘画
     */
    public final void paint(final Graphics g)
    {
    	// Returns without drawing when the gate value does not match.
    	if (gateValue10 != CodeTable.codes[10]) return;
    	// 绘画状态拦截
    	if(painting)return;
    	// Guards against a nested or overlapping paint: a call that arrives while one is in
    	// progress draws nothing; the finally block clears the flag.
    	painting = true;
    	
    	try {
            //字体
	        g.setFont(defaultFont);
	        // During a switch nothing is drawn, so the screen keeps its previous contents.
	        if (!switching) {
	        	// 暂停游戏
	            if (state == 3) {  
	                // The screen is treated as a fixed 240 by 320 area, the same size
	                // pointerPressed and isRectVisible assume.
	                g.setClip(0, 0, 240, 320);
	                g.setColor(0x3371);
	                g.fillRect(0, 0, 240, 320);
	                g.setColor(255, 255, 255);
	                // Anchor 17 is Graphics.TOP (16) plus Graphics.HCENTER (1), so the text is
	                // centred horizontally on x 120.
	                g.drawString("按任意键返回", 120, 149, 17);
	            } else if (state == 4) {// 运行中
	                g.setClip(0, 0, 240, 320);
	                g.setColor(0);
	                g.fillRect(0, 0, 240, 320);
	                // Only one of dialog or infoPanel is drawn when set; otherwise the page is
	                // drawn first, with sidePanel and menuOverlay layered on top in that order.
	                if(dialog!=null){
	                    dialog.draw(g);
	                }else if(infoPanel!=null){
	                    infoPanel.paint(g);
	                }else{
	                	// 绘画当前场景
	                    currentPage.render(g);
	                    if (sidePanel != null) sidePanel.render(g);
	                    if (menuOverlay != null) menuOverlay.paint(g);
	                }
	
	            }    
        }   
    }
        catch (Exception e){
            // A failure in any draw call ends this frame's painting; the loop keeps running.
            System.out.println("Manager--Paint" + e.toString()) ;
        }
        finally
        {
        	painting = false;
		}
    }
    
    /**
	 * 更新当前帧
     */
    private void updateFrame()
    {
    	// Returns without updating when the gate value does not match.
    	if (gateValue9 != CodeTable.codes[9]) return;
        // resources is non-null only while loadGameData runs or after it fails, so this message
        // marks that state.
        if(resources!=null){
        	System.out.println("Package开启中") ;
        }
        
        try
        {
            // Nothing updates until a page switch has set a current page.
            if (currentPage == null)
            {
                return;
            }

			// 如果游戏已经暂停，则不进行处理。
            if (state == 3)
            {
                return;
            }
            // Only one layer is updated per frame, in the order dialog, menuOverlay, infoPanel,
            // then sidePanel with the page; the page does not update while any of the first three
            // is present.
            if(dialog!=null){
                if(dialog.exitRequested){
                    dialog.release();
                    dialog=null;
                    System.gc();
                    // Closing the dialog restarts the menu music through Tools.
                    Tools.playMusic(true,self,"/mid/menu.mid");
                }
            }else if (menuOverlay != null){
                if (menuOverlay.showLoading){
                    menuOverlay.releaseImage() ;
                    menuOverlay = null ;
                    if (this.loading){
                        // This runs inside a frame, so showPage only records pendingPage and the
                        // switch to scene happens at the start of the next frame.
                        showPage(scene);
                        this.loading = false;
                    }
                    System.gc();
                }else if(menuOverlay.showMessage){
                    menuOverlay.releaseImage();
                    menuOverlay = null;
                    // Unlike the showLoading branch, this switches to menuScene without checking
                    // any flag.
                    showPage(menuScene);
                }else{
                    menuOverlay.update();
                }
            }
            else if(infoPanel!=null)
            {
            	// The panel keeps updating every frame until it reports that its fade-out is done.
            	if (infoPanel.fadeOutDone)
            	{
            		infoPanel.release();
            		infoPanel = null;
            		if (this.returnToMain)
            		{
            			showPage(menuScene);
            			this.returnToMain = false;
            		}
            		System.gc();
            	}
            	else 
            	{
            		infoPanel.update();
            	}
            } 
            else
            {
                if (sidePanel != null)
                {
                    // A finished side panel is removed, but the page below still updates in the
                    // same frame.
                    if (sidePanel.finished)
                    {
                        sidePanel.release();
                        sidePanel = null;
                        System.gc();
                    }
                    else
                    {
                        sidePanel.update();
                    }
                }

                // 更新当前场景
                currentPage.update();
            }
        }
        catch (Exception e)
        {
        	
            // Any exception thrown by the layer updates is printed with the current page's class
            // name, and the frame goes on to repaint.
            System.out.println("更新错误" + e.toString() +  currentPage.getClass().getName());
        }
    }
    
    /**
	 * 键事件
     */
    public final void keyPressed(int code)
    {
    	// Returns without handling the key when the gate value does not match.
    	if (gateValue11 != CodeTable.codes[11]) return;
    	System.out.println(code);
    	
    	try
        {
    		// Key 0 also triggers garbage collection, then goes on through normal handling.
    		if(Canvas.KEY_NUM0 == code)
    		{
    			System.gc();
    		}
    	
        	// Only one key is tracked at a time: a second key pressed before the first is released
        	// is ignored until keyReleased clears heldKey.
        	if(heldKey !=0)
        		return;

            // Stored before the checks below, so a key pressed during a switch or while locked
            // still has to be released before another key counts.
            heldKey = code;

            if (currentPage == null || switching || pendingPage != -1 || locked)
            {
                return;
            }
            // In the pause state any key resumes music and returns to the running state; the key
            // itself is not passed on.
            if (state == 3) // 暂停
            {
                if(soundPlayer != null)
            		soundPlayer.resume();
            	
                state = 4 ;
                return ;
            }
            else if(state == 4) // 游戏中
            {
                // Key dispatch order is dialog, menuOverlay, infoPanel, then sidePanel or the
                // page; only the first present layer receives the key.
                if(dialog != null){
                    dialog.handleKey(code);
                    return;
                }
                if(menuOverlay != null){
                    menuOverlay.handleKey(code);
                    return;
                }
                if(infoPanel != null){
                	infoPanel.handleKey(code);
                	return;
                }
                if (sidePanel != null)
                {
                    sidePanel.onKey(code);
                }
                else
                {
                    currentPage.onKey(code);
                }
            }
        }
        catch (Exception e)
        {
        	System.out.println("按键处理失败" + e.toString()) ;
        }
    }
    
    /**
	 * 键释放
     */
    public final void keyReleased(int code)
    {
    	if (gateValue10 != CodeTable.codes[10]) return;
        try
        {
        	// Clears the held key whatever code is released, so any release frees input for the
        	// next press.
        	heldKey = 0;
        	
            if (currentPage != null)
            {
                // Releases reach only the current page, never the overlays or the side panel.
                currentPage.onRelease(code);
            }

        }
        catch (Exception e)
        {
        	System.out.println("KeyReleased Error") ;
        }
        
    }
    
    /**
	 * 屏幕点击事件
     */
    public final void pointerPressed(final int x, final int y)
    {
    	// Returns without handling the tap when the gate value does not match.
    	if (gateValue11 != CodeTable.codes[11]) return;
    	
        //左下角点击区域，按-21键处理。
        if (x >= 0 && x <= 60 && y >= 290 && y <= 320)
        {
            // A tap at x 0..60, y 290..320 (inclusive) goes through the same dispatch as a key
            // press of -21. Unlike keyPressed, it does not check heldKey, locked or pendingPage;
            // a tap during a switch, when there is no current page, is dropped.
            if (state == 4 && !switching)
            {
                if(dialog != null){
                    dialog.handleKey(-21);
                    return;
                }
                if(menuOverlay != null){
                    menuOverlay.handleKey(-21);
                    return;
                }
                if(infoPanel != null){
                	infoPanel.handleKey(-21);
                	return;
                }
                if (sidePanel != null){
                    sidePanel.onKey(-21);
                }else{
                    currentPage.onKey(-21);
                }
                return;
            }
        }
        //右下角点击区域，按-22键处理。
        else if (x >= 180 && x <= 240 && y >= 290 && y <= 320)
        {
            // A tap at x 180..240, y 290..320 dispatches key -22 under the same rules as the left
            // area; taps outside both areas are ignored.
            if (state == 4 && !switching)
            {
                if(dialog != null){
                    dialog.handleKey(-22);
                    return;
                }
                if(menuOverlay != null){
                    menuOverlay.handleKey(-22);
                    return;
                }
                if(infoPanel != null){
                	infoPanel.handleKey(-22);
                	return;
                }
                if (sidePanel != null){
                    sidePanel.onKey(-22);
                }else{
                    currentPage.onKey(-22);
                }
            }
        }
    }
    
    /**
	 * 屏幕点击释放事件
     */
    public final void pointerReleased(final int x, final int y)
    {

    	// Only the gate check runs; pointer releases cause no action.
    	if (gateValue11 != CodeTable.codes[11]) return;
    }
    
    /**
	 * 启动游戏循环
     */
    public final void startLoop()
    {
    	// Returns without starting the loop when the gate value does not match.
    	if (gateValue9 != CodeTable.codes[9]) return;
        // The thread object is created on the first call; run() keeps looping only while
        // gameThread is the thread executing it.
        if (gameThread == null)
        {
            gameThread = new Thread(this);
        }
        gameThread.start();
    }
    
    /**
	 * 停止游戏循环
     */
    public final void stopLoop()
    {
    	if (gateValue9 != CodeTable.codes[9]) return;
        // Returns without stopping when the gate value does not match; visible is set false so a
        // later showNotify is not ignored.
        visible = false;
        if (gameThread != null)
        {
            // Clearing the reference makes the loop condition in run() false, so the loop ends
            // after its current frame.
            gameThread = null;
        }
        // After this soundPlayer is null; keyPressed and hideNotify check for null before using
        // it.
        soundPlayer.stop();
        soundPlayer = null;
    }

    /**
     * 游戏主循环运行
     */
    public final void run()
    {
		// 主循环
    	if (gateValue12 != CodeTable.codes[12]) return;
        // Records the executing thread so the loop can tell whether stopLoop or a new thread has
        // replaced it.
        runningThread = Thread.currentThread();
        try 
        {
            while (gameThread == runningThread)
            {
				//恢复场景
                if (pendingPage != -1)
                {
                    // Runs while inFrame is still false, so switchToPage performs the switch
                    // instead of deferring it again.
                    switchToPage(pendingPage);
                    // Cleared here as well, so a request dropped because a switch was already
                    // running is not retried.
                    pendingPage = -1;
                }
				//记录开始时间。
                inFrame = true;
                // inFrame is true from here until after the sleep, so any showPage call made
                // during the update, paint or wait is deferred to the next loop pass.
                frameStartTime = System.currentTimeMillis();
                updateFrame();
                repaint() ;
                // Blocks until the paint has finished, so the frame time measured below includes
                // drawing.
                serviceRepaints();
				//记录结束时间。
                frameEndTime = System.currentTimeMillis();
                // Pads each frame to 83 ms, about 12 frames per second: a frame that took 50 ms
                // sleeps 33 ms; one taking 83 ms or more does not sleep.
                if (frameEndTime - frameStartTime < 83)
                {
                    Thread.sleep(83 - (frameEndTime - frameStartTime));
                }
                inFrame = false;

            }
        }
        catch (Exception e)
        {
            // Any exception thrown here, such as an interrupted sleep, ends the loop for good.
            e.printStackTrace();
        }
        
    }
    
    /**
	 * 隐藏
     */
    public final void hideNotify()
    {
    	// Returns without pausing when the gate value does not match.
    	if (gateValue9 != CodeTable.codes[9]) return;
        // The visible flag makes repeated hide calls a no-op until showNotify sets it again.
        if (!visible)
        {
			//已经隐藏不能再处理隐藏
            return;
        }

        visible = false;

        // When hidden mid-switch, only visible is cleared; the game is not paused and the held key
        // is not released.
        if (switching)
        {
            return;
        }

        //按键也模拟释放。
        if (heldKey != 0)
        {
            // Simulates the release of a key still held, so the page is not left thinking it is
            // pressed.
            keyReleased(heldKey);
        }
        if(soundPlayer != null)
        	soundPlayer.closePlayer();

		//进入暂停界面
        state = 3;
    }
    
    /**
	 * 显示调用
     */
    public final void showNotify()
    {
    	// Returns without handling when the gate value does not match.
    	if (gateValue11 != CodeTable.codes[11]) return;
        if (visible)
        {
			//已经显示，不能再处理显示
            return;
        }
        // Only the visibility and key state are reset; the state stays paused, so the resume
        // screen remains until a key is pressed.
        visible = true;
        //按键模拟全部重置。
        heldKey = 0;

        if (switching)
        {
            return;
        }
    }
    
    /**
	 * 读取角色数据
     */
    public final void loadGameData()
    {
    	// Returns without loading when the gate value does not match.
    	if (gateValue13 != CodeTable.codes[13]) return;
            try
            {

            	// 读取游戏包资源文件资源
                System.out.println("读取角色数据");
                // Opens the resource package; player.txt is then read from inside it by its
                // internal path.
                resources = new ResourceReader();
                resources.open(HELP_RES);
                // A fresh world is built on every load, discarding any previous map state.
                world = new WorldMap(this);
                byte[] strData = resources.readFile("help/player.txt");
                // The file is decoded as UTF-8 and split only on whitespace, so no single field
                // can contain a space.
                String str = new String(strData,"UTF-8") ;
                DelimitedTokenizer tokenizer = new DelimitedTokenizer(str, " \t\n\r\f", "");
                
                int i = 0, j = 0;
                // The first token is read and discarded before the first player.
                tokenizer.nextToken();
                
                // 角色
                if (this.players != null)
                    this.players = null ;
                // Exactly three players are parsed, so player.txt must begin with three player
                // records.
                this.players = new CharacterData[3];
                for (i = 0; i < this.players.length; i++) {
                	this.players[i] = new CharacterData(this) ;
                	this.players[i].index = (byte)i;
                	this.players[i].name = tokenizer.nextToken() ;
                	this.players[i].job = Byte.parseByte(tokenizer.nextToken());
                	// Job values 0 to 2 choose a title; any other value leaves title unchanged.
                	switch (this.players[i].job) {
					case 0:
						this.players[i].title = "剑客";
						break;
					case 1:
						this.players[i].title = "弓箭手";
						break;
					case 2:
						this.players[i].title = "魔法师";
						break;
					default:
						break;
					}
                	// An inParty value of 1 marks the player as in the party for buildActiveList.
                	this.players[i].inParty = Byte.parseByte(tokenizer.nextToken()) ;
                	this.players[i].level = Byte.parseByte(tokenizer.nextToken()) ;

                	this.players[i].baseMaxHp = Short.parseShort(tokenizer.nextToken()) ;
                    this.players[i].baseMaxMp  = Short.parseShort(tokenizer.nextToken()) ;
                    
                    this.players[i].strength = Short.parseShort(tokenizer.nextToken()) ;
                    this.players[i].stamina  = Short.parseShort(tokenizer.nextToken()) ;
                    
                    this.players[i].magicPower = Short.parseShort(tokenizer.nextToken()) ;
                    this.players[i].exp = Short.parseShort(tokenizer.nextToken()) ;
                    
                    this.players[i].nextLevelExp  = Short.parseShort(tokenizer.nextToken()) ;

                    this.players[i].weaponIndex = Byte.parseByte(tokenizer.nextToken()) ;
                    this.players[i].armorIndex  = Byte.parseByte(tokenizer.nextToken()) ;
                    this.players[i].shieldIndex = Byte.parseByte(tokenizer.nextToken()) ;
                    this.players[i].accessoryIndex  = Byte.parseByte(tokenizer.nextToken()) ;
                    
                    this.players[i].description = tokenizer.nextToken();
                    System.out.println(this.players[i].description);
                    
                    // Each player takes 17 tokens plus count1 bytes; with count1 = 2 that is 19. A
                    // count of 0 leaves skillIds null.
                    int count1 = Integer.parseInt(tokenizer.nextToken()) ;
                    if (count1 != 0)
                    {
                    	
                    	this.players[i].skillIds = new byte[count1];
                    	for (j = 0;j < count1; j++)
                    	{
                        	this.players[i].skillIds[j] = Byte.parseByte(tokenizer.nextToken());
                        	System.out.println(this.players[i].skillIds[j]);
                    	}
                    }
                    
                    // skillCount is parsed separately from count1, the number of skill ID tokens.
                    this.players[i].skillCount  = Byte.parseByte(tokenizer.nextToken()) ;
                	
                    System.out.println("技能数目：  " + this.players[i].skillCount);
                }
                
                if (this.items != null)
                    this.items = null ;
                // Each table after the players starts with its entry count. Items take 8 tokens
                // each, weapons and armour 9, shoes 8, accessories 13 and skills 9.
                this.items = new ScrollMover[Integer.parseInt(tokenizer.nextToken())];
                for (i = 0; i < this.items.length; i++)
                {
                    this.items[i] = new ScrollMover() ;
                    this.items[i].id = Byte.parseByte(tokenizer.nextToken());
                    this.items[i].name = tokenizer.nextToken();
                    this.items[i].cost = Short.parseShort(tokenizer.nextToken()) ;
                    this.items[i].count = Byte.parseByte(tokenizer.nextToken()) ;
                    this.items[i].kind = Byte.parseByte(tokenizer.nextToken());
                    this.items[i].hpRestore = Short.parseShort(tokenizer.nextToken());
                    this.items[i].mpRestore = Short.parseShort(tokenizer.nextToken());
                    this.items[i].description = tokenizer.nextToken();
                    System.out.println(this.items[i].description);
                }
                
                if (this.skills != null)
                    this.skills = null ;
                // Nine tokens per entry, the eighth of which is read and thrown away.
                this.skills = new Weapon[Integer.parseInt(tokenizer.nextToken())];
                for (i = 0; i < this.skills.length; i++)
                {
                    this.skills[i] = new Weapon() ;
                    this.skills[i].id = Byte.parseByte(tokenizer.nextToken());
                    this.skills[i].name = tokenizer.nextToken();
                    this.skills[i].cost = Short.parseShort(tokenizer.nextToken()) ;
                    this.skills[i].count = Byte.parseByte(tokenizer.nextToken()) ;
                    this.skills[i].level = Byte.parseByte(tokenizer.nextToken()) ;
                    this.skills[i].kind = Byte.parseByte(tokenizer.nextToken());
                    this.skills[i].attackPower = Short.parseShort(tokenizer.nextToken());
                    // 跳过一个未使用的字段
                    Short.parseShort(tokenizer.nextToken());
                    this.skills[i].description = tokenizer.nextToken();
                    System.out.println(this.skills[i].description);
                }

                if (enemies != null)
                	this.enemies = null ;
                // Nine tokens per entry: id, name, cost, count, level, kind, defense,
                // magicDefense, description.
                this.enemies = new Armor[Integer.parseInt(tokenizer.nextToken())];
                for (i = 0; i < this.enemies.length; i++)
                {
                    this.enemies[i] = new Armor() ;
                    this.enemies[i].id = Byte.parseByte(tokenizer.nextToken());
                    this.enemies[i].name = tokenizer.nextToken();
                    this.enemies[i].cost = Short.parseShort(tokenizer.nextToken());
                    this.enemies[i].count = Byte.parseByte(tokenizer.nextToken());
                    this.enemies[i].level = Byte.parseByte(tokenizer.nextToken());
                    this.enemies[i].kind = Byte.parseByte(tokenizer.nextToken());
                    this.enemies[i].defense = Short.parseShort(tokenizer.nextToken());
                    this.enemies[i].magicDefense = Short.parseShort(tokenizer.nextToken());
                    this.enemies[i].description = tokenizer.nextToken();
                    System.out.println(this.enemies[i].description);
                }
                
                if (this.shopItems != null)
                    this.shopItems = null ;
                // Eight tokens per entry, the same fields as the table above without the second
                // stat.
                this.shopItems = new Weapon3[Integer.parseInt(tokenizer.nextToken())];
                for (i = 0; i < this.shopItems.length; i++)
                {
                    this.shopItems[i] = new Weapon3() ;
                    this.shopItems[i].id = Byte.parseByte(tokenizer.nextToken());
                    this.shopItems[i].name = tokenizer.nextToken();
                    this.shopItems[i].cost = Short.parseShort(tokenizer.nextToken()) ;
                    this.shopItems[i].count = Byte.parseByte(tokenizer.nextToken()) ;
                    this.shopItems[i].level = Byte.parseByte(tokenizer.nextToken()) ;
                    this.shopItems[i].kind = Byte.parseByte(tokenizer.nextToken());
                    this.shopItems[i].attackPower = Short.parseShort(tokenizer.nextToken());
                    this.shopItems[i].description = tokenizer.nextToken();
                    System.out.println(this.shopItems[i].description);
                }
                
                if (this.bosses != null)
                    this.bosses = null ;
                // Thirteen tokens per entry: six header fields, six bonus values and a
                // description.
                this.bosses = new Weapon2[Integer.parseInt(tokenizer.nextToken())];
                for (i = 0; i < this.bosses.length; i++)
                {
                    this.bosses[i] = new Weapon2() ;
                    this.bosses[i].id = Byte.parseByte(tokenizer.nextToken());
                    this.bosses[i].name = tokenizer.nextToken();
                    this.bosses[i].cost = Short.parseShort(tokenizer.nextToken()) ;
                    this.bosses[i].count = Byte.parseByte(tokenizer.nextToken()) ;
                    this.bosses[i].level = Byte.parseByte(tokenizer.nextToken()) ;
                    this.bosses[i].kind = Byte.parseByte(tokenizer.nextToken());
                    this.bosses[i].maxHpBonus = Short.parseShort(tokenizer.nextToken());
                    this.bosses[i].maxMpBonus = Short.parseShort(tokenizer.nextToken());
                    this.bosses[i].defenseBonus = Short.parseShort(tokenizer.nextToken());
                    this.bosses[i].magicDefenseBonus = Short.parseShort(tokenizer.nextToken());
                    this.bosses[i].attackBonus = Short.parseShort(tokenizer.nextToken());
                    this.bosses[i].magicAttackBonus = Short.parseShort(tokenizer.nextToken());
                    this.bosses[i].description = tokenizer.nextToken();
                    System.out.println(this.bosses[i].description);
                }
                
                if(this.magics != null)
                    this.magics = null ;
                // Nine tokens per entry; the magic table is the last one read from player.txt.
                this.magics = new Skill[Integer.parseInt(tokenizer.nextToken())];
                for (i = 0; i < this.magics.length; i++)
                {
                    this.magics[i] = new Skill(this) ;
                    this.magics[i].id = Byte.parseByte(tokenizer.nextToken());
                    this.magics[i].name = tokenizer.nextToken();
                    this.magics[i].targetType = Byte.parseByte(tokenizer.nextToken());
                    this.magics[i].mpCost = Short.parseShort(tokenizer.nextToken());
                    this.magics[i].power = Short.parseShort(tokenizer.nextToken());
                    this.magics[i].columns = Byte.parseByte(tokenizer.nextToken());
                    this.magics[i].rows = Byte.parseByte(tokenizer.nextToken());
                    this.magics[i].imagePath = tokenizer.nextToken();
                    this.magics[i].description = tokenizer.nextToken();
                    System.out.println(this.magics[i].description);
                }
                
                // refresh and rest are called only after every table is filled, for each of the
                // three players in order.
                for (i = 0;i < this.players.length;i ++){
                	this.players[i].refresh();
                    this.players[i].rest();
                }
                
                // 释放游戏包资源文件资源
                resources.release() ;
                resources = null ;
                System.gc();
            }
            catch (Exception ex)
            {
            	// A malformed or missing token ends the load at that point; tables parsed before
            	// it keep their new contents and resources stays open.
            	System.out.println("读取角色数据失败" + ex.toString()) ;
            }
    }

    /**
     * 收集已激活的角色
     */
    public final void buildActiveList()
    {
        // Returns without changes when the gate value does not match.
        if (gateValue13 != CodeTable.codes[13]) return;
        // GameData.partySize is used as the fill count. If players 0 and 2 have inParty 1, stateBytes
        // starts 0, 2 and partySize becomes 2. At most 3 entries are written.
        GameData.partySize = (byte)0;
        for (int i=0;i< this.players.length;i++){
            if(this.players[i].inParty == 1){
                GameData.stateBytes[GameData.partySize++] = this.players[i].index ;
            }
        }
        
    }
    
    /**
     * 获取相应种类的技能
     */
    public final Item[] getSkillsByKind(byte kind){
        // Returns null without selecting when the gate value does not match.
        if (gateValue8 != CodeTable.codes[8]) return null;
        this.selectedCount = 0 ;
        this.selectedIds = null ;
        // Sized to the whole table, so the count never overruns. Only the first selectedCount
        // entries are valid, and they hold each entry's id, its own index.
        this.selectedIds = new byte[this.skills.length] ;
        for(int i=0;i< this.skills.length;i++){
            if(this.skills[i].kind == kind && this.skills[i].count > 0){
                this.selectedIds[this.selectedCount++] = this.skills[i].id ;
            }
        } 
        return this.skills ;
    }
    
    /**
     * 获取所有可用技能
     */
    public final Item[] getAvailableSkills(){
        // Like getSkillsByKind without the kind test: with counts 0, 3, 1 for ids 0, 1, 2,
        // selectedIds begins 1, 2 and selectedCount is 2.
        if (gateValue12 != CodeTable.codes[12]) return null;
        this.selectedCount = 0 ;
        this.selectedIds = null ;
        this.selectedIds = new byte[this.skills.length] ;
        for(int i=0;i< this.skills.length;i++){
            if(this.skills[i].count > 0){
                this.selectedIds[this.selectedCount++] = this.skills[i].id ;
            }
        } 
        return this.skills ;
    }
    
    /**
     * 获取相应种类的可用敌人
     */
    public final Item[] getEnemiesByKind(byte kind){
        // Same selection as getSkillsByKind, run over the enemies table; selectedIds and
        // selectedCount are shared, so every call replaces the previous selection.
        if (gateValue9 != CodeTable.codes[9]) return null;
        this.selectedCount = 0 ;
        this.selectedIds = null ;
        this.selectedIds = new byte[this.enemies.length] ;
        for(int i=0;i< this.enemies.length;i++){
            if(this.enemies[i].kind == kind && this.enemies[i].count > 0){
                this.selectedIds[this.selectedCount++] = this.enemies[i].id ;
            }
        } 
        return this.enemies ;
    }
    
    /**
     * 获取所有可用的敌人
     */
    public final Item[] getAvailableEnemies(){
        // Selects every enemies entry whose count is above zero, whatever its kind.
        if (gateValue8 != CodeTable.codes[8]) return null;
        this.selectedCount = 0 ;
        this.selectedIds = null ;
        this.selectedIds = new byte[this.enemies.length] ;
        for(int i=0;i< this.enemies.length;i++){
            if(this.enemies[i].count > 0){
                this.selectedIds[this.selectedCount++] = this.enemies[i].id ;
            }
        } 
        return this.enemies ;
    }
    
    /**
     * 获取相应种类的商店道具
     */
    public final Item[] getShopItemsByKind(byte kind){
        // Selects shop entries matching kind that have a count above zero.
        if (gateValue8 != CodeTable.codes[8]) return null;
        this.selectedCount = 0 ;
        this.selectedIds = null ;
        this.selectedIds = new byte[this.shopItems.length] ;
        for(int i=0;i< this.shopItems.length;i++){
            if(this.shopItems[i].kind == kind && this.shopItems[i].count > 0){
                this.selectedIds[this.selectedCount++] = this.shopItems[i].id ;
            }
        } 
        return this.shopItems ;
    }
    
    /**
     * 获取所有可用商店道具
     */
    public final Item[] getAvailableShopItems(){
        // Selects every shop entry with a count above zero.
        if (gateValue13 != CodeTable.codes[13]) return null;
        this.selectedCount = 0 ;
        this.selectedIds = null ;
        this.selectedIds = new byte[this.shopItems.length] ;
        for(int i=0;i< this.shopItems.length;i++){
            if(this.shopItems[i].count > 0){
                this.selectedIds[this.selectedCount++] = this.shopItems[i].id ;
            }
        } 
        return this.shopItems ;
    }
    
    /**
     * 获取所有可用BOSS
     */
    public final Item[] getAvailableBosses(){
        // Selects every boss entry with a count above zero; there is no by-kind variant here.
        if (gateValue8 != CodeTable.codes[8]) return null;
        this.selectedCount = 0 ;
        this.selectedIds = null ;
        this.selectedIds = new byte[this.bosses.length] ;
        for(int i=0;i< this.bosses.length;i++){
            if(this.bosses[i].count > 0){
                this.selectedIds[this.selectedCount++] = this.bosses[i].id ;
            }
        } 
        return this.bosses ;
    }
    
    /**
     * 获取所有可用道具
     */
    public final Item[] getAvailableItems(){
        // Selects every item with a count above zero.
        if (gateValue12 != CodeTable.codes[12]) return null;
        this.selectedCount = 0 ;
        this.selectedIds = null ;
        this.selectedIds = new byte[this.items.length] ;
        for(int i=0;i< this.items.length;i++){
            if(this.items[i].count > 0){
                this.selectedIds[this.selectedCount++] = this.items[i].id ;
            }
        } 
        return this.items ;
    }

    /**
     * 根据种类获取道具，containing为true时只取数量大于0的
     */
    public final Item[] getItemsByType(final int type, final boolean containing){
        // Returns null without selecting when the gate value does not match.
        if (gateValue8 != CodeTable.codes[8]) return null;
        this.selectedCount = 0 ;
        this.selectedIds = null ;
        this.selectedIds = new byte[this.items.length] ;
        // With containing true, entries must match type and have a count above zero; with false,
        // matching type alone is enough, so items the player has none of are listed too.
        if(containing){
            for(int i=0;i< this.items.length;i++){
                if(this.items[i].count > 0 && type == this.items[i].kind){
                    this.selectedIds[this.selectedCount++] = this.items[i].id ;
                }
            } 
        }else{
            for(int i=0;i< this.items.length;i++){
                if(type == this.items[i].kind){
                    this.selectedIds[this.selectedCount++] = this.items[i].id ;
                }
            }
        }
        return this.items ;
    }
    
    /**
     * 判断图像矩形区域是否可见
     */
    public final boolean isRectVisible(int x, int y, int w, int h){
        // Returns false without testing when the gate value does not match.
        if (gateValue13 != CodeTable.codes[13]) return false;
        boolean flag = false;
        // Tests overlap with the 240 by 320 view at world.scrollX and scrollY. With scrollX 100, a
        // 20-wide rect at x 330 is visible (340 > 330, 350 > 100); at x 340 it is not, since
        // touching edges do not count.
        if(this.world.scrollX +240 > x && this.world.scrollY +320 > y && x+w > this.world.scrollX && y+h > this.world.scrollY){
            flag = true;
        }
        return flag;
    }
    
    /**
     *  存档功能
     */
    public final void saveGame(){
    	// Returns without saving when the gate value does not match.
    	if (gateValue12 != CodeTable.codes[12]) return;
    	RecordStore store = null;
    	ByteArrayOutputStream outStream = null;
    	DataOutputStream dataOut = null;
        try {
        	// The store is created if it does not exist yet.
        	store = RecordStore.openRecordStore(saveName, true);
            
        	outStream = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(outStream);
			// Each player's bytes must be written in exactly the order loadGame reads them back,
			// because no lengths or tags are stored. Each player takes 1 byte, 16 shorts (32
			// bytes), 1 byte, skillIds.length bytes and 5 bytes. With 4 bytes of skillIds that is
			// 43 bytes per player.
			for (int i = 0;i < this.players.length;i ++) {
				dataOut.writeByte(this.players[i].level);
				dataOut.writeShort(this.players[i].hp);
				dataOut.writeShort(this.players[i].baseMaxHp);
				dataOut.writeShort(this.players[i].maxHp);
				dataOut.writeShort(this.players[i].mp);
				dataOut.writeShort(this.players[i].baseMaxMp);
				dataOut.writeShort(this.players[i].maxMp);
                
				dataOut.writeShort(this.players[i].strength);
				dataOut.writeShort(this.players[i].stamina);
				dataOut.writeShort(this.players[i].magicPower);

				dataOut.writeShort(this.players[i].speed);
				dataOut.writeShort(this.players[i].physicalDefense);
				dataOut.writeShort(this.players[i].physicalAttack);
				dataOut.writeShort(this.players[i].magicDefense);
				dataOut.writeShort(this.players[i].magicAttack);

				dataOut.writeShort(this.players[i].exp);
				
				dataOut.writeShort(this.players[i].nextLevelExp);
				
				dataOut.writeByte(this.players[i].skillCount);
				// skillIds must be non-null here. loadGameData only allocates it when the count
				// read from player.txt is nonzero.
				dataOut.write(this.players[i].skillIds, 0, this.players[i].skillIds.length);
				
				dataOut.writeByte(this.players[i].inParty);
				dataOut.writeByte(this.players[i].weaponIndex);
				dataOut.writeByte(this.players[i].armorIndex);
				dataOut.writeByte(this.players[i].accessoryIndex);
				dataOut.writeByte(this.players[i].shieldIndex);
				
			}
			
			// Money is static on CharacterData, so one value is written for all players.
			dataOut.writeInt(CharacterData.money);
			// Coordinates are written as ints; loadGame reads them back into the world's warp
			// fields.
			dataOut.writeInt(this.world.tileCol);
			dataOut.writeInt(this.world.tileRow);
			System.out.println("保存坐标X： "+this.world.tileCol);
			System.out.println("保存坐标Y： "+this.world.tileRow);
			
			dataOut.writeInt(this.world.scrollTileX);
			dataOut.writeInt(this.world.scrollTileY);
			dataOut.writeByte(this.world.direction);
			
			System.out.println("当前保存资源ID"+scene.sceneId);
			// The scene is saved by its sceneId; scene is a field this class inherits.
			dataOut.writeInt(scene.sceneId);
			
			// Only the count of each table entry is saved; every other field comes from
			// player.txt, so the table sizes must match between save and load.
			for (int i = 0; i < this.items.length; i++)
			{
				dataOut.writeByte(this.items[i].count);
			}
			for (int i = 0; i < this.skills.length; i++)
			{
				dataOut.writeByte(this.skills[i].count);
			}
			for (int i = 0; i < this.enemies.length; i++)
			{
				dataOut.writeByte(this.enemies[i].count);
			}
			for (int i = 0; i < this.shopItems.length; i++)
			{
				dataOut.writeByte(this.shopItems[i].count);
			}
			for (int i = 0; i < this.bosses.length; i++)
			{
				dataOut.writeByte(this.bosses[i].count);
			}
			// The GameData arrays are written whole with no length prefix, so loadGame relies on
			// the arrays having the same lengths when read.
			dataOut.write(GameData.statusFlags, 0, GameData.statusFlags.length);
			dataOut.write(GameData.stateBytes, 0, GameData.stateBytes.length);
			dataOut.writeByte(GameData.partySize);
			dataOut.write(GameData.slotIds, 0, GameData.slotIds.length);
			dataOut.write(GameData.slotCounts, 0, GameData.slotCounts.length);
			dataOut.write(GameData.slotValues, 0, GameData.slotValues.length);
			
			dataOut.flush();
			byte[] data = outStream.toByteArray();
			// Record 1 is overwritten if it exists; on a first save setRecord throws and addRecord
			// creates the record, which in a new store gets ID 1.
			try {
				store.setRecord(1, data, 0, data.length);
			} catch (Exception e){
				store.addRecord(data, 0, data.length);
			}
			outStream.close();
			dataOut.close();
        } catch (Exception e) {
            System.out.println("记录失败" + e.toString()) ;
        }finally{
        	// The store is closed on every path, including after a failed write.
        	try {
            	if(store != null)store.closeRecordStore() ;
			} catch (Exception e2) {
			}
        }
    }
    
	/**
	 * 读取存档数据
	 */
	public final void loadGame() {
		// Returns without loading when the gate value does not match.
		if (gateValue10 != CodeTable.codes[10]) return;
		RecordStore store = null;
		ByteArrayInputStream inStream = null;
		DataInputStream dataIn = null;
		try {
			// Opening with create set means a missing store is created empty; getRecord(1) then
			// throws and the catch leaves the game data unchanged.
			store = RecordStore.openRecordStore(saveName, true);

			byte[] ib = store.getRecord(1);
			inStream = new ByteArrayInputStream(ib);
			dataIn = new DataInputStream(inStream);

			// Reads in the same order saveGame writes; a shorter record throws partway and leaves
			// the fields read so far already overwritten.
			for (int i = 0; i < this.players.length; i++) {
				this.players[i].level = dataIn.readByte();
				this.players[i].hp = dataIn.readShort();
				this.players[i].baseMaxHp = dataIn.readShort();
				this.players[i].maxHp = dataIn.readShort();
				this.players[i].mp = dataIn.readShort();
				this.players[i].baseMaxMp = dataIn.readShort();
				this.players[i].maxMp = dataIn.readShort();
                
				this.players[i].strength = dataIn.readShort();
				this.players[i].stamina = dataIn.readShort();
				this.players[i].magicPower = dataIn.readShort();
				
				this.players[i].speed = dataIn.readShort();
				this.players[i].physicalDefense = dataIn.readShort();
				this.players[i].physicalAttack = dataIn.readShort();
				this.players[i].magicDefense = dataIn.readShort();
				this.players[i].magicAttack = dataIn.readShort();

				this.players[i].exp = dataIn.readShort();

				this.players[i].nextLevelExp = dataIn.readShort();
				// The saved skillCount replaces the one parsed from player.txt.
				this.players[i].skillCount = dataIn.readByte();
				// Fills the existing skillIds array, so its length comes from player.txt.
				// loadGameData must have run before loadGame.
				dataIn.read(this.players[i].skillIds);
				this.players[i].inParty = dataIn.readByte();
				this.players[i].weaponIndex = dataIn.readByte();
				this.players[i].armorIndex = dataIn.readByte();
				this.players[i].accessoryIndex = dataIn.readByte();
				this.players[i].shieldIndex = dataIn.readByte();
				
			}

			// Restores the static money shared by all players.
			CharacterData.money = dataIn.readInt();
			// The four ints written as world.tileCol, tileRow, scrollTileX and scrollTileY come
			// back in that order. They are narrowed to short and go into warp.luck, warp.speed,
			// warp.vitality and warp.spirit, not into the world fields themselves.
			this.world.warp.luck = (short)dataIn.readInt();
			this.world.warp.speed = (short)dataIn.readInt();
			this.world.warp.vitality = (short)dataIn.readInt();
			this.world.warp.spirit = (short)dataIn.readInt();
			// The byte saved from world.direction is stored in warp.level.
			this.world.warp.level = dataIn.readByte();
			
			System.out.println("读取坐标X： "+this.world.warp.luck);
			System.out.println("读取坐标Y： "+this.world.warp.speed);
			
			// Restores the inherited scene's sceneId; no page switch is made here.
			scene.sceneId = dataIn.readInt();
			// The count tables are read back in the same order saveGame writes them: items,
			// skills, enemies, shop items, bosses.
			for (int i = 0; i < this.items.length; i++)
			{
				this.items[i].count = dataIn.readByte();
			}
			for (int i = 0; i < this.skills.length; i++)
			{
				this.skills[i].count = dataIn.readByte();
			}
			for (int i = 0; i < this.enemies.length; i++)
			{
				this.enemies[i].count = dataIn.readByte();
			}
			for (int i = 0; i < this.shopItems.length; i++)
			{
				this.shopItems[i].count = dataIn.readByte();
			}
			for (int i = 0; i < this.bosses.length; i++)
			{
				this.bosses[i].count = dataIn.readByte();
			}
			// Each read fills up to the array's existing length, mirroring the whole-array writes
			// in saveGame.
			dataIn.read(GameData.statusFlags);
			dataIn.read(GameData.stateBytes);
			GameData.partySize = dataIn.readByte();
			dataIn.read(GameData.slotIds);
			dataIn.read(GameData.slotCounts);
			dataIn.read(GameData.slotValues);
			
			dataIn.close();
			inStream.close();
		} catch (Exception e) {
			System.out.println("读取数据失败" + e.toString());
		}finally{
        	// The store is closed on every path, including after a failed read.
        	try {
            	if(store != null)store.closeRecordStore() ;
			} catch (Exception e2) {
			}
        }
	}
    
    
}
