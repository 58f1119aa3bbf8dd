/*
 * Holds one battle enemy's stats and sprite and runs it as a small state machine, ticked by update
 * and drawn by render. update advances the bob, hit and skill-effect animations and returns 1 on
 * the tick an action finishes. render draws the current frame and, in state 2, the damage number,
 * then advances the frame. A hit in state 2 subtracts damageTaken, and a kill adds the rewards and
 * drop id to the owner's infoPanel. States 5 and 6 pick a target among the living party and choose
 * between states 1 and 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster
{
	public boolean active;
	public byte slot;
	public short hp;
	public short attack;
	public short defense;
	public String name;
	public short skillIndex;
	public short xpReward;
	public short goldReward;
	public byte dropItemId;
	public byte available;
	public Image image;
	public byte width;
	public byte height;
	public AppMidlet owner;
	public static final short[] X_OFFSETS =
	{
		180, 164, 180
	};
	public static final short[] Y_OFFSETS =
	{
		68, 110, 162
	};
	public short x;
	public short y;
	private byte bobOffsetX;
	private byte bobOffsetY;
	/**
	 * Horizontal offsets walked one per update in state 1, starting from the bobIndex of -1 set in
	 * state 5.
	 */
	public static final byte[] BOB_OFFSETS =
	{
		-16, -13, -16, -13, -13, -13
	};
	public byte bobIndex;
	public byte state;
	public byte lastState;
	public byte pause;
	/**
	 * Sprite row for each frameIndex, so each row shows for two renders.
	 */
	public static final byte[] FRAME_SEQUENCE =
	{
		0, 0, 1, 1
	};
	public byte frameIndex;
	public byte targetIndex;
	public int damageTaken;
	public byte digitCount;
	public short hitY;
	public short hitX;
	public boolean showingHit;
	public boolean showEffect;
	public byte hitTimer;
	public int[] hitDigits;

	public Monster(AppMidlet owner)
	{
		this.owner = owner;
		this.hitTimer = 0;
		this.state = 0;
	}

	public final void render(Graphics g)
	{
		try
		{
			if(!this.active)
			{
				return;
			}
			
			// The source row is height times the sequence entry, so frameIndex 2 or 3 reads the
			// second row. States 1 to 3 reset frameIndex to 0 on each update.
			Tools.drawImagePart(g, this.x + this.bobOffsetX, this.y + this.bobOffsetY, this.width, this.height, 0, this.height * FRAME_SEQUENCE[this.frameIndex], this.image);
			switch(this.state)
			{
				case 0:
					break;
				case 1:
					break;
				case 2:
					if(this.showingHit)
					{
						Tools.drawNumber(g, this.hitX, this.hitY, this.digitCount, this.hitDigits, BattleScene.numberImage1, true);
					}
					break;
				case 3:
			}

			if(this.showEffect)
			{
				BattleScene.attackStats.draw(g, this.x, this.y, this.width, this.height);
			}
			// The frame advances on every render, not on every update.
			this.advanceFrame();
			
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("绘制怪物失败").append(e.toString()).toString());
		}
	}

	public final int update()
	{
		byte result = 0;
		try
		{
			switch(this.state)
			{
				case 0:					
					break;
				case 1:
					this.frameIndex = 0;
					// From bobIndex -1 the offsets -16, -13, -16, -13, -13, -13 are set over six
					// updates. The seventh update resets the offset, records lastState 1, returns
					// to state 0 and reports 1.
					if(this.bobIndex < BOB_OFFSETS.length - 1)
					{
						++this.bobIndex;
						this.bobOffsetX = BOB_OFFSETS[this.bobIndex];
					}
					else
					{
						this.bobIndex = 0;
						this.bobOffsetX = 0;
						this.lastState = 1;
						this.state = 0;
						result = 1;
					}
					break;
				case 2:
					this.frameIndex = 0;
					if(!this.showingHit)
					{
						++this.hitTimer;
						if(this.hitTimer > 10)
						{
							this.hitTimer = 0;
							this.showingHit = true;
							this.hitDigits = null;
							// digitCount is the digit count, and the number's x is shifted to
							// centre it. For example, 250 gives 3 digits at x+7. Zero damage
							// matches no branch and keeps the previous values.
							if(this.damageTaken >= 10000)
							{
								this.digitCount = 5;
								this.hitX = (short)(this.x - 16);
							}
							else if(this.damageTaken >= 1000)
							{
								this.digitCount = 4;
								this.hitX = (short)(this.x - 10);
							}
							else if(this.damageTaken >= 100)
							{
								this.digitCount = 3;
								this.hitX = (short)(this.x + 7);
							}
							else if(this.damageTaken >= 10)
							{
								this.digitCount = 2;
								this.hitX = (short)(this.x + 10);
							}
							else if(this.damageTaken >= 1)
							{
								this.digitCount = 1;
								this.hitX = (short)(this.x + 14);
							}
							this.hitDigits = Tools.splitDigits(this.damageTaken);
							// The number starts 10 pixels above the sprite's bottom and rises 4
							// per update. With height 40 it starts at y+30 and passes y after
							// eight updates.
							this.hitY = (short)(this.y + this.height - 10);
						}

						// The tick that shows the number ends the shake.
						if(this.hitTimer % 2 == 0 && !this.showingHit)
						{
							this.bobOffsetX = 3;
						}
						else
						{
							this.bobOffsetX = 0;
						}
					}
					else if(this.hitY > this.y)
					{
						this.hitY -= 4;
					}
					else
					{
						this.showingHit = false;
						// Damage is applied only once the number has risen, and result 1 is
						// reported on this tick whether or not the monster died.
						this.hp -= this.damageTaken;
						if(this.hp <= 0)
						{
							this.active = false;
							this.owner.infoPanel.expReward += this.xpReward;
							this.owner.infoPanel.goldReward += this.goldReward;
							// The drop id is stored at this monster's slot index in lootIds.
							this.owner.infoPanel.lootIds[this.slot] = this.dropItemId;
						}
						else
						{
							this.state = 0;
						}
						result = 1;
					}
					break;
				case 3:
					this.frameIndex = 0;
					this.bobOffsetX = -16;
					if(!this.owner.infoPanel.party[this.targetIndex].showEffect)
					{
						// The first tick loads the shared effect indexed by skillIndex. Later ticks
						// advance it until it reports 1.
						BattleScene.attackStats = null;
						BattleScene.attackStats = this.owner.magics[this.skillIndex];
						this.owner.infoPanel.party[this.targetIndex].showEffect = true;
					}
					else if(1 == BattleScene.attackStats.advance())
					{
						result = 1;
						this.owner.infoPanel.party[this.targetIndex].showEffect = false;
						this.bobOffsetX = 0;
						// lastState keeps 3 before state and pause are cleared to 0.
						this.lastState = this.state;
						this.pause = 0;
						this.state = this.pause;
					}
					break;
				case 4:
				default:
					break;
				case 5:
					this.owner.infoPanel.collectAliveParty();
					// aliveParty is refreshed first, so the random index is taken from the current
					// living members.
					this.targetIndex = this.owner.infoPanel.aliveParty[Tools.randomInt(this.owner.infoPanel.aliveCount)];
					this.bobIndex = -1;
					this.state = 6;
					break;
				case 6:
					// A monster with skillIndex -1 always goes to state 1. Otherwise a roll above
					// 3 goes to state 1 and the rest use the skill in state 3.
					if(this.skillIndex == -1)
					{
						this.state = 1;
					}
					else
					{
						int roll;
						if((roll = Tools.randomInt(10)) > 3)
						{
							this.state = 1;
						}
						else
						{
							this.state = 3;
						}
					}
			}
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("更新怪物失败").append(e.toString()).toString());
		}
		return result;
	}

	/**
	 * Cycles frameIndex 0, 1, 2, 3, 0 while active.
	 */
	private void advanceFrame()
	{
		if(!this.active)
		{
			return;
		}
		if(this.frameIndex < FRAME_SEQUENCE.length - 1)
		{
			++this.frameIndex;
		}
		else
		{
			this.frameIndex = 0;
		}
	}

	public final void releaseImage()
	{
		this.image = null;
	}
}
