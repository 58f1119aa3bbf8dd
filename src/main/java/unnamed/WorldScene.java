/*
 * Runs the world map page. load reads a world script from scene.bin, and each update in state -1
 * executes one script command (background, cursor, cells, music, movie links) until End starts a
 * fade-in. In state 1 the player moves a cursor between cells and confirms one. The choice either
 * opens a movie, when a movie link's range matches a progress value, or copies the cell's stats
 * into the world warp for the scene page. A stripe fade-out then sets fadedOut, after which update
 * shows the chosen page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldScene extends Widget
{
	/**
	 * fadedOut marks the end of the fade-out, while toSceneFlag and toMovieFlag record which page
	 * onKey chose; unload clears all three.
	 */
	public boolean fadedOut;
	public boolean toSceneFlag;
	public boolean toMovieFlag;

	/**
	 * One entry per cell, built by SetWorld. hp and mp hold the cursor's pixel position, and the
	 * other stats are copied to world.warp on confirm.
	 */
	private StatBlock[] cells;
	private Image cursorImage;
	private Image backgroundImage;
	// -1 reading the world script, 0 fading in, 1 choosing a cell, 2 fading out
	private byte state;
	private String worldName;
	private byte[] worldBytes;
	private DelimitedTokenizer parser;
	private String command;
	public int worldIndex;
	private String[] cellNames;
	private String[] cellLabels;
	/**
	 * True until the fade-in ends; key presses are ignored meanwhile.
	 */
	private boolean inTransition;
	private int selectedCell;

	private byte cursorFrame;
	private byte frameTick;

	private int bgX;
	private int bgY;

	/**
	 * Height of the black part of each 16-pixel band, from 0 to 16.
	 */
	private byte fadeAlpha;

	/**
	 * x of the scrolling cell label. It starts at 224, moves left 4 per update in state 1 and is
	 * reset on each cursor move.
	 */
	private short textX;

	/**
	 * Set when a locked cell is confirmed; cleared by any key or after blockTimer's 10 updates.
	 */
	private boolean blocked;
	private byte blockTimer;
	/**
	 * Optional; each entry ties a cell to a movie shown when a progress value lies in its range.
	 */
	private RecordData[] movieLinks;
	private String musicPath;

	public final void render(Graphics g)
	{
		try
		{
			g.setClip(0, 0, 240, 320);
			switch(this.state)
			{
				case -1:
					// While the script is read, only the loading widget is drawn over black;
					// without one nothing is drawn.
					if(this.manager.subMenu == null)
					{
						return;
					}
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					this.manager.subMenu.paint(g);
					break;
				case 0:
					g.drawImage(this.backgroundImage, this.bgX, this.bgY, 20);
					Tools.drawImagePart(g, this.cells[this.selectedCell].hp + this.bgX, this.cells[this.selectedCell].mp + this.bgY, 16, 32, this.cursorFrame * 16, 0, this.cursorImage);
					g.setColor(0);

					// 21 bands of 16 pixels cover the 320-pixel height. At fadeAlpha 16 the screen
					// is black, and at 8 the top half of each band is black.
					for(int i = 0; i < 21; ++i)
					{
						g.fillRect(0, 0 + i * 16, 240, this.fadeAlpha);
					}

					return;
				case 1:
					g.drawImage(this.backgroundImage, this.bgX, this.bgY, 20);
					Tools.drawImagePart(g, this.cells[this.selectedCell].hp + this.bgX, this.cells[this.selectedCell].mp + this.bgY, 16, 32, this.cursorFrame * 16, 0, this.cursorImage);
					Tools.drawLabelBox(g, this.cellNames[this.selectedCell], 40, -120);
					g.setColor(0);
					g.fillRect(0, 288, 240, 16);
					g.setColor(16777215);
					g.drawString(this.cellLabels[this.selectedCell], this.textX, 288, 20);
					if(this.blocked)
					{
						Tools.drawLabelBox(g, "场景未开放", 0, 0);
					}

					return;
				case 2:
					g.drawImage(this.backgroundImage, this.bgX, this.bgY, 20);
					Tools.drawImagePart(g, this.cells[this.selectedCell].hp + this.bgX, this.cells[this.selectedCell].mp + this.bgY, 16, 32, this.cursorFrame * 16, 0, this.cursorImage);
					g.setColor(0);

					for(int i = 0; i < 21; ++i)
					{
						g.fillRect(0, 0 + i * 16, 240, this.fadeAlpha);
					}
					return;
				default:
					break;
			}
			return;
		}
		catch(Exception e)
		{
			System.out.println("绘制世界失败" + e.toString());
		}
	}

	public final void load()
	{
		try
		{
			if(this.manager.subMenu == null)
			{
				this.manager.subMenu = new LoadingLabel();
			}

			this.manager.resources = new ResourceReader();
			// Only world_1.txt is read; the archive is released right after and the bytes are
			// decoded as UTF-8.
			this.manager.resources.open("/scene.bin");
			this.worldIndex = 1;
			this.worldName = new StringBuffer().append("scene/world_").append(this.worldIndex).append(".txt").toString();
			this.worldBytes = this.manager.resources.readFile(this.worldName);
			this.manager.resources.release();
			this.manager.resources = null;
			this.worldName = null;
			this.worldName = new String(this.worldBytes, "UTF-8");
			this.parser = new DelimitedTokenizer(this.worldName, " \t\n\r\f", "");
			this.worldName = null;
			// The first two tokens are skipped before commands are read.
			this.parser.nextToken();
			this.parser.nextToken();
			this.state = -1;
			this.inTransition = true;
			this.blocked = false;
			// selectedCell is -1 until End sets the starting cell; drawing in state -1 never reads
			// it.
			this.selectedCell = -1;
			this.textX = 224;
			System.gc();
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("创建世界资源失败").append(e.toString()).toString());
		}
	}

	/**
	 * Needs cells set by the script before it runs; movieLinks may be missing.
	 */
	public final void unload()
	{
		this.cursorImage = null;
		this.backgroundImage = null;
		this.cellNames = null;
		this.cellLabels = null;

		for(int i = 0; i < this.cells.length; ++i)
		{
			this.cells[i] = null;
		}

		this.cells = null;

		for(int i = 0; this.movieLinks != null && i < this.movieLinks.length; ++i)
		{
			this.movieLinks[i] = null;
		}

		this.movieLinks = null;
		this.fadedOut = false;
		this.toSceneFlag = false;
		this.toMovieFlag = false;
	}

	public final void update()
	{
		try
		{
			// fadedOut is set once the fade-out ends. The page removed is the one onKey chose: the
			// scene page for a map cell, the movie screen for a movie link.
			if(this.fadedOut)
			{
				if(this.toSceneFlag)
				{
					this.manager.showPage(this.manager.scene);
				}

				if(this.toMovieFlag)
				{
					this.manager.showPage(this.manager.movieScreen);
				}
			}

			switch(this.state)
			{
				case -1:
					this.command = this.parser.nextToken();
					// One command runs per update, and an unknown token is skipped; each command
					// also pauses 100 ms.
					if(this.command.equals("LoadImage"))
					{
						this.loadImage();
					}
					else if(this.command.equals("SetWorld"))
					{
						this.setWorld();
					}
					else if(this.command.equals("LoadIndex"))
					{
						this.loadIndex();
					}
					else if(this.command.equals("SetSound"))
					{
						this.setSound();
					}
					else if(this.command.equals("End"))
					{
						this.end();
					}
					else if(this.command.equals("SetWorldMovie"))
					{
						this.setMovieLink();
					}

					Thread.sleep(100L);
					System.gc();
					break;
				case 0:
					// fadeAlpha falls 16, 12, 8, 4, 0, so the fade-in takes four updates plus one
					// more to switch to state 1.
					if(this.fadeAlpha > 0)
					{
						this.fadeAlpha -= 4;
					}
					else
					{
						this.fadeAlpha = 0;
						this.state = 1;
						this.inTransition = false;
					}
					break;
				case 1:
					// frameTick cycles 0 to 3, so the cursor shows frame 0 for two updates and
					// frame 1 for two.
					if(++this.frameTick >= 4)
					{
						this.frameTick = 0;
					}

					if(this.frameTick < 2)
					{
						this.cursorFrame = 0;
					}
					else
					{
						this.cursorFrame = 1;
					}

					this.textX -= 4;
					if(this.blocked)
					{
						if(this.blockTimer > 0)
						{
							--this.blockTimer;
						}
						else
						{
							this.blocked = false;
						}
					}
					break;
				case 2:
					// Fade-out goes from 0 to 16 in four updates. Setting fadedOut triggers the page
					// removal on the next update.
					if(this.fadeAlpha < 16)
					{
						this.fadeAlpha += 4;
					}
					else
					{
						this.fadeAlpha = 16;
						this.fadedOut = true;
					}
					break;
				default:
					break;
			}
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("更新世界失败").append(e.toString()).toString());
		}
	}

	public final void onKey(int key)
	{
		System.out.println(new StringBuffer().append("当前流程ID： ").append(GameData.slotValues[0]).toString());
		if(!this.inTransition)
		{
			if(this.blocked)
			{
				this.blocked = false;
			}
			else
			{
				switch(this.state)
				{
					case 1:
						switch(key)
						{
							case -22:
							case -5:
							case 53:
								// A cell whose statusFlags entry is 0 is locked and only shows the
								// notice for 10 updates.
								if(GameData.statusFlags[this.selectedCell] == 0)
								{
									this.blocked = true;
									this.blockTimer = 10;
								}
								else
								{
									if(this.movieLinks != null)
									{
										for(int i = 0; i < this.movieLinks.length; ++i)
										{
											// A link matches when it names this cell and
											// slotValues[level] lies from count to flags
											// inclusive. For example, count 2 and flags 5 fire for
											// values 2 to 5. The first match wins.
											if(this.movieLinks[i].kind == this.selectedCell && GameData.slotValues[this.movieLinks[i].level] >= this.movieLinks[i].count && GameData.slotValues[this.movieLinks[i].level] <= this.movieLinks[i].flags)
											{
												// Muting also blocks later play calls until it is
												// lifted.
												this.manager.soundPlayer.setMuted(true);
												this.manager.soundPlayer.stop();
												this.manager.movieScreen.movieName = this.movieLinks[i].label;
												this.state = 2;
												this.toMovieFlag = true;
												return;
											}
										}
									}

									// Without a matching link, the cell's stats go to world.warp
									// and its intellect value becomes the scene id.
									this.manager.world.warp.strength = this.cells[this.selectedCell].strength;
									this.manager.world.warp.intellect = this.cells[this.selectedCell].intellect;
									this.manager.world.warp.vitality = this.cells[this.selectedCell].vitality;
									this.manager.world.warp.spirit = this.cells[this.selectedCell].spirit;
									this.manager.world.warp.luck = this.cells[this.selectedCell].luck;
									this.manager.world.warp.speed = this.cells[this.selectedCell].speed;
									this.manager.world.warp.level = this.cells[this.selectedCell].level;
									this.manager.soundPlayer.setMuted(true);
									this.manager.soundPlayer.stop();
									this.manager.scene.sceneId = this.manager.world.warp.intellect;
									this.state = 2;
									this.toSceneFlag = true;
								}
								return;
							case -4:
							case 54:
								++this.selectedCell;
								// Moving past either end wraps around, and the label text restarts
								// at the right edge.
								if(this.selectedCell >= this.cells.length)
								{
									this.selectedCell = 0;
								}

								this.textX = 224;
								return;
							case -3:
							case 52:
								--this.selectedCell;
								if(this.selectedCell < 0)
								{
									this.selectedCell = this.cells.length - 1;
								}

								this.textX = 224;
								return;
							default:
								return;
						}
					case 0:
					case 2:
					default:
				}
			}
		}
	}

	private void loadImage()
	{
		try
		{
			System.out.println("LoadImage");
			this.backgroundImage = Tools.loadImage(new StringBuffer().append("/image/").append(this.parser.nextToken()).toString());
			// Subtraction binds before >>, so this is a quarter of the size difference; a 480-wide
			// image gives bgX -60.
			this.bgX = 240 - this.backgroundImage.getWidth() >> 2;
			this.bgY = 320 - this.backgroundImage.getHeight() >> 2;
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("加载图像资源失败").append(this.getClass().getName()).append(e.toString()).toString());
		}
	}

	private void setWorld()
	{
		try
		{
			System.out.println("SetWorld");
			// Each cell reads eleven tokens: one printed and ignored, the name, tile x and y
			// scaled by 16 into pixels, five stats, the level and the label text.
			int count = Integer.parseInt(this.parser.nextToken());
			this.cells = new StatBlock[count];
			this.cellNames = new String[count];
			this.cellLabels = new String[count];

			for(int i = 0; i < count; ++i)
			{
				System.out.println(this.parser.nextToken());
				this.cells[i] = new StatBlock();
				this.cellNames[i] = this.parser.nextToken();
				this.cells[i].hp = (short)(Short.parseShort(this.parser.nextToken()) * 16);
				this.cells[i].mp = (short)(Short.parseShort(this.parser.nextToken()) * 16);
				this.cells[i].intellect = Short.parseShort(this.parser.nextToken());
				this.cells[i].vitality = Short.parseShort(this.parser.nextToken());
				this.cells[i].spirit = Short.parseShort(this.parser.nextToken());
				this.cells[i].luck = Short.parseShort(this.parser.nextToken());
				this.cells[i].speed = Short.parseShort(this.parser.nextToken());
				this.cells[i].level = Byte.parseByte(this.parser.nextToken());
				this.cellLabels[i] = this.parser.nextToken();
				System.out.println(this.cellLabels[i]);
			}
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("创建世界失败").append(e.toString()).toString());
		}
	}

	private void setMovieLink()
	{
		try
		{
			System.out.println("SetMovieLink");
			// Each link reads six tokens: one printed and ignored, the cell index, the slotValues
			// index, the lower and upper bounds, and the movie name.
			int count = Integer.parseInt(this.parser.nextToken());
			this.movieLinks = new RecordData[count];

			for(int i = 0; i < count; ++i)
			{
				this.movieLinks[i] = new RecordData();
				System.out.println(this.parser.nextToken());
				this.movieLinks[i].kind = Byte.parseByte(this.parser.nextToken());
				this.movieLinks[i].level = Byte.parseByte(this.parser.nextToken());
				this.movieLinks[i].count = Byte.parseByte(this.parser.nextToken());
				this.movieLinks[i].flags = Byte.parseByte(this.parser.nextToken());
				this.movieLinks[i].label = this.parser.nextToken();
				System.out.println(this.movieLinks[i].label);
			}
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("设置剧情连接区失败").append(e.toString()).toString());
		}
	}

	private void end()
	{
		System.out.println("SetEnd");
		// The cursor starts on the cell index stored in the world's worldLink.startCell.
		this.selectedCell = this.manager.world.worldLink.startCell;
		this.parser = null;
		this.worldBytes = null;
		this.worldName = null;
		System.gc();
		this.state = 0;
		// End switches to fade-in with fadeAlpha 16 and starts the music chosen by SetSound.
		this.setFadeForState();
		Tools.playMusic(true, this.manager, this.musicPath);
	}

	private void loadIndex()
	{
		try
		{
			System.out.println("LoadIndex");
			this.cursorImage = Tools.loadImage(new StringBuffer().append("/image/").append(this.parser.nextToken()).toString());
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("加载选择指针失败").append(e.toString()).toString());
		}
	}

	private void setSound()
	{
		System.out.println("读取音乐文件");
		this.musicPath = new StringBuffer().append("/mid/").append(this.parser.nextToken()).toString();
	}

	/**
	 * State 0 starts fully covered for a fade-in, state 2 starts uncovered for a fade-out, and
	 * state 1 leaves the value.
	 */
	private void setFadeForState()
	{
		switch(this.state)
		{
			case 0:
				this.fadeAlpha = 16;
				return;
			case 1:
			default:
				return;
			case 2:
		}

		this.fadeAlpha = 0;
	}
}
