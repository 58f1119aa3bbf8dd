package unnamed;

/**
 * Values the entry gates compare with: each entry holds the constant of the gate that reads it
 * (AppMidlet.gateValue8..13, OverlayPanel.integrityTag14..17, DialogScript.integrityKeyA/B,
 * BattleScene.battleCode0..7, CharacterMenu's guards). Unread entries are 0.
 */
public final class CodeTable
{
	public static final int[] codes = {0, 0, 0, 0, 0, 0, 0, 0, 20982, 57270, 9815, 17849, 954, 57270,
			0x9FEB, 0x1832, 0xED51, 0xF741, 37135, 40939};
	public static final int[] entries = {17849, 59478, 43844, 13388, 24357, 58855, 15084, 60508};
	public static final int[] values = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 36304, 57837, 27927, 64685};
}
