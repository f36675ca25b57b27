package renmetro;

/**
 * One mutable game object slot. Fields the constructor leaves alone keep Java defaults: 0, false
 * or null.
 */
final class Sprite {
	protected byte kind;
	protected byte startKind;
	protected int elapsed;
	protected int speed;
	protected int level;
	protected byte direction;
	protected byte animFrame;
	protected byte state;
	protected boolean active;
	protected byte power;
	protected byte defense;
	protected byte width;
	protected byte height;
	protected byte ammo;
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
	protected int posY;
	protected int velocityX;
	protected int velocityY;
	protected int hitPoints;
	protected int score;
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
		// startKind keeps the kind given at construction, separately from kind.
		this.startKind = kind;
		this.elapsed = 0;
		// level starts at 1, not 0.
		this.level = 1;
		this.state = 0;
		this.active = false;
	}
}
