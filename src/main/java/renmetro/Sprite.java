/*
 * Holds the per-object state of one game entity as plain fields that other code reads and writes
 * directly; the constructor is its only code.
 */
package renmetro;

final class Sprite {
	protected byte kind;
	protected byte startKind;
	protected int life;
	protected int maxLife;
	protected int level;
	protected byte direction;
	protected byte animFrame;
	protected byte state;
	protected boolean active;
	protected byte power;
	protected byte defense;
	protected byte thrust;
	protected byte dx;
	protected byte dy;
	protected byte reloadTime;
	protected byte soundId;
	protected byte cooldown;
	protected byte lives;
	protected byte stance;
	protected byte targetId;
	protected byte priority;
	protected byte alertLevel;
	protected byte moveX;
	protected byte moveY;
	protected int posX;
	protected int x;
	protected int y;
	protected int lift;
	protected int boxWidth;
	protected int boxHeight;
	protected int fireRate;
	protected int rotation;
	protected byte tint;
	protected byte mode;
	protected byte frameIndex;
	protected byte layer;
	protected int spawnDelay;
	protected byte[][] frames;

	// Allocates a sprite slot, records its element type, and clears the active flag.
	Sprite(byte kind) {
		this.alertLevel = 0;
		this.mode = 0;
		this.kind = kind;
		// startKind keeps the kind given at construction, so it is still available if kind is
		// changed later.
		this.startKind = kind;
		this.life = 0;
		// level starts at 1 while life starts at 0; every field not set here keeps Java's default
		// of 0, false or null.
		this.level = 1;
		this.state = 0;
		this.active = false;
	}
}
