import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Camera {
	/** 当前车速 | Current speed */
	public static int speed = 0;
	/** 车身倾斜角 | Body tilt angle */
	public static int pitch = 0;
	/** 是否正在倾斜身体 | Whether the body is leaning */
	public static boolean leaning = false;
	/** 为真时自动转向，且不耗能量、不坠毁 | When set, steers automatically and neither drains energy nor crashes */
	public static boolean autopilot = false;
	/** 是否自动锁定目标 | Whether automatic targeting is enabled */
	public static boolean targetingEnabled = false;
	public static boolean boostUnlocked = false;
	/** 切换至大幅倾斜姿态的倾斜角阈值 | Pitch threshold for the strong-lean pose */
	public static int pitchThreshold = 20;
	/** 最大倾斜角度 | Max pitch */
	public static int maxPitch = 100;
	/** 当前速度上限（可升级）| Current speed cap (upgradable) */
	public static int maxSpeed = 150;
	/** 锁定目标距离 | Lock-on range */
	public int targetRange = 20;
	/** 倾斜角变化率（可升级）| Tilt rate (upgradable) */
	public int tiltRate = 20;
	/** 倾斜回正速率 | Pitch recovery rate */
	public int pitchDecay = 20;
	/** 加速/减速率（可升级）| Acceleration / deceleration rate (upgradable) */
	public int accel = 5;
	/** 当前时间戳 | Current timestamp */
	public long now = 0L;
	/** 坠毁动画开始时间戳 | Crash animation start timestamp */
	public long crashStart = 0L;
	public int idleTicks = 0;
	/** 本局得分 | Score of this run */
	public int pendingScore = 0;
	/** 本局击杀数 | Kills this run */
	public int killsDone = 0;
	/** 已跑完的圈数（从 -1 起）| Laps completed (from -1) */
	public int laps = 0;
	/** 本局起点的轨道点 | Track point the run started at */
	public int baseX = 0;
	/** 对手先到终点时非零 | Nonzero once the rival reached the finish first */
	public int lostRace = 0;
	/** 碰撞时的侧推力度 | Sideways push of a collision */
	public int steerFactor = 20;
	/** 出赛道后推回赛道的倾斜量 | Lean that pushes the bike back onto the track */
	public static int kickStep = 40;
	/** 本局已收集的部件数量 | Parts collected this run */
	public int pickupCount = 0;
	/** 上次所在轨道段索引 | Last track-segment index */
	public int lastTrackIndex = 0;
	/** 平衡仪读数 | Balance meter reading */
	public int balanceMeter = 0;
	/** 当前能量值（满为 3000）| Current energy (max 3000) */
	public int energy = 0;
	/** 上次升级后的等级文字 | Level text of the last upgrade */
	public static String levelLabel;
	/** 单发弹伤害加成（%）| Single-shot damage bonus (%) */
	public int normalBonus = 10;
	/** 双发弹伤害加成（%）| Double-shot damage bonus (%) */
	public int doubleBonus = 0;
	/** 三发弹伤害加成（%）| Triple-shot damage bonus (%) */
	public int tripleBonus = 0;
	/** 追踪导弹最大发射数 | Maximum concurrent homing missiles */
	public int maxMissiles = 2;
	/** 飞行中的弹丸 | Projectiles in flight */
	public Projectile[] shots = new Projectile[12];
	/** 飞行中的弹丸数 | Projectile count */
	public int shotCount = 0;
	/** 追踪导弹计数 | Missile count */
	public int missileCount = 0;
	/**
	* 0 - 单发弹
	* 1 - 双发散射弹
	* 2 - 三发散射弹
	* 3 - 追踪导弹
	*/
	public int weaponMode = 0;
	/** 当前攻击目标 | Current attack target */
	public Creature target;
	/** 当前姿态索引 */
	public static byte poseIndex;
	/** 第一段坠毁中摩托车的帧偏移 | Bike offsets during the first crash phase */
	public static final byte[] crash1OffsetX = new byte[]{3, 6, 8, 10, 11, 12, 13};
	/** 第一段坠毁中摩托车的帧偏移 | Bike offsets during the first crash phase */
	public static final byte[] crash1OffsetY = new byte[]{-5, -17, -12, -6, 0, -4, 0};
	/** 第二段坠毁中摩托车的帧偏移 | Bike offsets during the second crash phase */
	public static final byte[] crash2OffsetX = new byte[]{15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 26, 27, 27, 27, 28};
	/** 第二段坠毁中摩托车的帧偏移 | Bike offsets during the second crash phase */
	public static final byte[] crash2OffsetY = new byte[]{-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12, -12, -13, -13, -13, -14};
	/** 坠落动画当前帧 | Current crash-animation frame */
	public byte crashFrame = 0;
	public int bonusCount;
	/** 骑手 / 摩托车各姿态素材 | Rider / bike sprites per pose */
	public static Sprite[] sprites = new Sprite[10];
	public static Sprite getCurrentSprite(){
		return sprites[poseIndex];
	}
	public Camera(){
		poseIndex = 0;
		crashFrame = 0;
		bonusCount = 0;
		energy = 3000;
		// If an image fails to load, the sprites after it stay null.
		try {
			sprites[0] = new Sprite(Image.createImage("/cb_normal.png"));
			// Indices 0 (stopped) and 1 (riding) share one Sprite object, so the reference pixel
			// defined below for index 1 also applies to index 0.
			sprites[1] = sprites[0];
			sprites[2] = new Sprite(Image.createImage("/cb_left1.png"));
			sprites[3] = new Sprite(Image.createImage("/cb_left2.png"));
			sprites[4] = new Sprite(Image.createImage("/cb_right1.png"));
			sprites[5] = new Sprite(Image.createImage("/cb_right2.png"));
			sprites[6] = new Sprite(Image.createImage("/cb_crash1_pilot.png"));
			sprites[7] = new Sprite(Image.createImage("/cb_crash2_pilot.png"));
			sprites[8] = new Sprite(Image.createImage("/cb_crash1_bike.png"));
			sprites[9] = new Sprite(Image.createImage("/cb_crash2_bike.png"));
			sprites[1].defineReferencePixel(28, 29);
			sprites[2].defineReferencePixel(29, 29);
			sprites[3].defineReferencePixel(27, 29);
			sprites[4].defineReferencePixel(26, 28);
			sprites[5].defineReferencePixel(22, 28);
			sprites[6].defineReferencePixel(sprites[6].getWidth() / 2, sprites[6].getHeight());
			sprites[7].defineReferencePixel(sprites[7].getWidth() / 2, sprites[7].getHeight());
			sprites[8].defineReferencePixel(sprites[8].getWidth() / 2, sprites[8].getHeight());
			sprites[9].defineReferencePixel(sprites[9].getWidth() / 2, sprites[9].getHeight());
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}
	/**
	 * 初始化Camera属性
	 */
	public final void startLevel(int level){
		maxSpeed = 150;
		pitchDecay = 20;
		tiltRate = 20;
		accel = 5;
		energy = 3000;
		balanceMeter = 0;
		lastTrackIndex = 0;
		targetRange = 20;
		normalBonus = 10;
		doubleBonus = 0;
		tripleBonus = 0;
		maxMissiles = 2;
		weaponMode = 0;
		targetingEnabled = false;
		boostUnlocked = false;
		target = null;
		// Levels 1 and up unlock boost, and levels 6 and up also enable auto-targeting.
		if(level>=1){
			boostUnlocked = true;
		}
		if(level>=6){
			targetingEnabled = true;
		}
		clearShots();
	}
	/**
	 * Adds 500, capped at 3000: 2800 becomes 3000.
	 */
	private void refillEnergy(){
			energy += 500;
		if (energy > 3000) {
			energy = 3000;
		}
	}
	/**
	 * Raises the bonus in steps of 10 up to 100. The label shows the new percent below the cap,
	 * and ": MAX" once the cap is reached or was already reached (90 becomes 100 and shows MAX).
	 */
	private void upgradeNormalBonus(){
		if (normalBonus < 100) {
			normalBonus += 10;
			if (normalBonus < 100) {
				levelLabel = new StringBuffer().append(": ").append(normalBonus).append("%").toString();
				return;
			}
			normalBonus = 100;
		}
		levelLabel = ": MAX";
	}
	private void upgradeDoubleBonus(){
		if (doubleBonus < 100) {
			doubleBonus += 10;
			if (doubleBonus < 100) {
				levelLabel = new StringBuffer().append(": ").append(doubleBonus).append("%").toString();
				return;
			}
			doubleBonus = 100;
		}
		levelLabel = ": MAX";
	}
	private void upgradeTripleBonus() {
		if (tripleBonus < 100) {
			tripleBonus += 10;
			if (tripleBonus < 100) {
				levelLabel = new StringBuffer().append(": ").append(tripleBonus).append("%").toString();
				return;
			}
			tripleBonus = 100;
		}
		levelLabel = ": MAX";
	}
	/**
	 * Steps by 2 up to the length of shots, 12.
	 */
	private void upgradeMissiles() {
		if (maxMissiles < shots.length) {
			maxMissiles += 2;
			if (maxMissiles < shots.length) {
				levelLabel = new StringBuffer().append(": ").append(maxMissiles).toString();
				return;
			}
			maxMissiles = shots.length;
		}
		levelLabel = ": MAX";
	}
	/**
	 * 150 rises to 175, 200, 225, then 250, which is the cap.
	 */
	private static void raiseMaxSpeed() {
		maxSpeed += 25;
		if (maxSpeed > 250) {
			maxSpeed = 250;
		}
	}
	/**
	 * 20 rises to 70, 120 and so on up to 270, then is capped at 300.
	 */
	private void widenTargetRange() {
		targetRange += 50;
		if (targetRange > 300) {
			targetRange = 300;
		}
	}
	/**
	 * tiltRate and pitchDecay go 20, 30, 40. accel goes 5, 8, then caps at 9.
	 */
	private void upgradeHandling() {
		tiltRate += 10;
		if (tiltRate > 40) {
			tiltRate = 40;
		}
		pitchDecay += 10;
		if (pitchDecay > 40) {
			pitchDecay = 40;
		}
		accel += 3;
		if (accel > 9) {
			accel = 9;
		}
	}
	/**
	 * 为一次出发（包括“继续？”后的重试）清理摩托车 | Readies the bike for a run, a retry included
	 */
	public final void init() {
		energy = 3000;
		lastTrackIndex = 0;
		lostRace = 0;
		clearShots();
	}
	public final void clearShots() {
        for (int i = 0; i < shots.length; i++) {
            shots[i] = null;
        }
        shotCount = 0;
        missileCount = 0;
	}
	/**
	 * Gives the new pose's sprite the current sprite's reference-pixel position, so the rider
	 * stays in place when the pose changes. It must run before poseIndex is reassigned, because it
	 * reads the old pose's sprite.
	 */
	public static void setPose(byte pose) {
        sprites[pose].setRefPixelPosition(sprites[poseIndex].getRefPixelX(), sprites[poseIndex].getRefPixelY());
		poseIndex = pose;
	}
    public static void setPosition(int x, int y) {
        sprites[poseIndex].setRefPixelPosition(x, y);
    }
	/**
	 * Does nothing under autopilot. It also does nothing while already in crash pose 6 or 7,
	 * so a repeated call neither charges energy again nor restarts the crash timer.
	 */
	public final void crash() {
		if(autopilot){
			return;
		}
		if(poseIndex != 6 && poseIndex != 7){
			energy -= 100;
			balanceMeter -= 500;
			if (balanceMeter < 0) {
				balanceMeter = 0;
			}
			crashStart = System.currentTimeMillis();
			now = crashStart;
		    // The pose switch copies the rider's position to sprite 6 first, so the bike sprites 8
		    // and 9 start exactly where the rider was.
		    setPose((byte)6);
            sprites[8].setRefPixelPosition(sprites[poseIndex].getRefPixelX(), sprites[poseIndex].getRefPixelY());
			sprites[9].setRefPixelPosition(sprites[poseIndex].getRefPixelX(), sprites[poseIndex].getRefPixelY());
            crashFrame = 0;
		}
	}
	/**
	 * 加速至速度上限，同时使车身倾斜回正
	 */
	public final void accelerate(){
		if(poseIndex != 6 && poseIndex != 7){
			if (pitch > tiltRate) {
			    pitch -= tiltRate;
			} else if (pitch < -tiltRate) {
			    pitch += tiltRate;
			}
			if (speed < maxSpeed) {
			    // Accelerating from the stopped pose switches to the riding pose. Braking to 0
			    // switches back.
			    if (poseIndex == 0) {
					setPose((byte)1);
			    }
			    speed += accel;
			} else {
			    speed = maxSpeed;
			}
		}
	}
	public final void brake(){
		if(speed > 0 && poseIndex!=0 && poseIndex != 6 && poseIndex != 7){
			speed -= accel;
			if (speed <= 0) {
				speed = 0;
				setPose((byte)0);
			}
		}
	}
	//向左倾斜，并按倾斜角切换姿态
	public final void leanLeft(){
		if(poseIndex==0 || poseIndex==6 || poseIndex==7){
			return;
		}
		leaning = true;
		// The pitch step grows with speed: tiltRate 20 at speed 150 gives 27, which passes
		// threshold 20 in a single press. Pitch is clamped to maxPitch only in the strong-lean
		// band.
		pitch -= tiltRate + (speed/20);
		if (pitch <= -pitchThreshold) {
			if (pitch < -maxPitch) {
				pitch = -maxPitch;
			}
			if (poseIndex != 3) {
				setPose((byte)3);
			}
		} else if (pitch < 0) {
			if (poseIndex != 2) {
				setPose((byte)2);
			}
		} else if (pitch >= 0) {
			pitch = 0;
			if (poseIndex != 1) {
				setPose((byte)1);
			}
		}
	}
	public final void leanRight(){
		if(poseIndex==0 || poseIndex==6 || poseIndex==7){
			return;
		}
		leaning = true;
		pitch += tiltRate + (speed/20);
		if (pitch >= pitchThreshold) {
			if (pitch > maxPitch) {
				pitch = maxPitch;
			}
			if (poseIndex != 5) {
				setPose((byte)5);
			}
		} else if (pitch > 0) {
			if (poseIndex != 4) {
				setPose((byte)4);
			}
		} else if (pitch <= 0) {
			pitch = 0;
			if (poseIndex != 1) {
				setPose((byte)1);
			}
		}
	}
	/**
	 * Multi-shot modes fire only if every shot fits into the free slots: mode 2 needs shotCount
	 * <= 9 of 12. Homing mode is limited by maxMissiles rather than free slots.
	 */
	public final void fire(){
		if(shotCount >= shots.length){
			return;
		}else{
			int shotsToFire = 0;
			int count = 0;
			switch(weaponMode){
				case 0:
				default:
					shotsToFire = 1;
					break;
				case 1:
					shotsToFire = 2;
					if(shotCount > shots.length-shotsToFire){
						return;
					}
					break;
				case 2:
					shotsToFire = 3;
					if(shotCount > shots.length-shotsToFire){
						return;
					}
					break;
				case 3:
					 shotsToFire = 1;
					 if(missileCount >=maxMissiles){
						return;
					 }
					break;
			}
			// Fills the first free slots in index order. count selects each shot's spread value
			// and stops the loop after shotsToFire shots.
			for(int i =0;i<shots.length;i++){
				if(shots[i]==null){
					switch(weaponMode){
						case 0:
							shots[i] = new Projectile(sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX , GameConfig.groundY ,  0, 400, 0);
							break;
						case 1:
							switch (count) {
								case 0:
									shots[i] = new Projectile(sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX , GameConfig.groundY , -2, 350, 1);
								break;
								case 1:
									shots[i] = new Projectile(sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX , GameConfig.groundY , 2, 350, 1);
								break;
							}
							break;
						case 2:
							switch (count) {
								case 0:
									shots[i] = new Projectile(sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX, GameConfig.groundY, -5, 300, 2);
									break;
								case 1:
									shots[i] = new Projectile(sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX, GameConfig.groundY, 0, 300, 2);
									break;
								case 2:
									shots[i] = new Projectile(sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX, GameConfig.groundY, 5, 300, 2);
									break;
							}
							break;
						case 3:
							if(target!=null){
								shots[i] = Projectile.spawn(sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX, GameConfig.groundY, 100, target);
							}else{
								shots[i] = Projectile.spawn(sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX, GameConfig.groundY, 100, null);
							}
							missileCount++;
							break;
					}
					shotCount++;
					if (++count >= shotsToFire) {
						break;
					}
				}
			}
		}
	}
	private void updateShots(){
		int enemyIndex;
		boolean removed;
		for(int i=0;i<shots.length;i++){
			removed = false;
			if(shots[i]!=null){
				shots[i].move();
				int damage = 0;
				// The loop does not stop on the first hit, so one projectile damages every visible
				// enemy it overlaps this tick before it is removed.
				for (enemyIndex = 0; enemyIndex < GameScreen.instance.creatures.length; enemyIndex++) {
					if (GameScreen.instance.creatures[enemyIndex] == null || !GameScreen.instance.creatures[enemyIndex].sprite.visible || !shots[i].sprite.collidesWith(GameScreen.instance.creatures[enemyIndex].sprite)) {
						continue;
					}
					switch (shots[i].type) {
						case 1:
							// Damage is 100 plus twice the bonus percent: 10% gives 120, and 100%
							// gives 300. Homing shots always deal 500.
							damage = 100 + (doubleBonus*2);
							break;
						case 2:
							damage = 100 + (tripleBonus*2);
							break;
						case 3:
							damage = 500;
							break;
						default:
							damage = 100 + (normalBonus*2);
							break;
					}
					GameScreen.instance.creatures[enemyIndex].applyDamage(damage);
					removed = true;
				}
				if (!removed && !shots[i].sprite.visible) {
					removed = true;
				}
				if (removed) {
					// Only homing projectiles (type 3) hold a missileCount slot, so only they
					// release one when removed.
					if(shots[i].type==3){
						missileCount--;
					}
					shots[i] = null;
					shotCount--;
				}
			}
		}
	}
	/**
	 * Costs 50 energy per tick unless under autopilot. The out-of-energy check still runs in
	 * either case.
	 */
	public final void tickEnergy(){
		int explosionX = 0;
		if (!autopilot) {
			energy -= 50;
			explosionX = sprites[poseIndex].getRefPixelX() - GameConfig.scrollX;
			GameScreen.spawnExplosion(explosionX - GameConfig.baseX[0], GameConfig.groundY , speed);
		}
		if (energy <= 0) {
			handleOutOfEnergy();
		}
	}
	/**
	 * 能量耗尽：坠毁并通知游戏画面
	 */
	private void handleOutOfEnergy() {
		crash();
		GameScreen.instance.playerDied();
	}

	private void findTarget() {
		// target is cleared on every call. It is set only to the nearest visible enemy strictly
		// closer than targetRange, or it stays null.
		int bestWeight = 10000;
		target = null;
		int playerWorldX = sprites[poseIndex].getRefPixelX() - GameConfig.scrollX;
		for (int i = 0; i < GameScreen.instance.creatures.length; i++) {
			if (GameScreen.instance.creatures[i] != null && GameScreen.instance.creatures[i].sprite.visible) {
				int dist = Math.abs((GameScreen.instance.creatures[i].sprite.x + GameScreen.instance.creatures[i].sprite.swayOffset) - playerWorldX);
				if (dist < targetRange && dist < bestWeight) {
					bestWeight = dist;
					target = GameScreen.instance.creatures[i];
				}
			}
		}
	}
	/** 遍历拾取物，与当前角色相交时应用对应效果并显示提示 */
		private void collectPickups() {
		// Skips the scan when no pickups remain or the player has no energy left.
		if (GameConfig.pickupsLeft <= 0 || this.energy <= 0) {
			return;
		}
		for (int i = 0; i < GameConfig.pickups.length; i++) {
			if (GameConfig.pickups[i] != null) {
				int boxWorldX = sprites[poseIndex].getRefPixelX() - GameConfig.scrollX;
				if (GameConfig.pickups[i].collidesWithPoint(boxWorldX, GameConfig.groundY, sprites[poseIndex].getWidth())) {
					switch (GameConfig.pickupTypes[i]) {
						case 0:
							refillEnergy();
							break;
						case 1:
							raiseMaxSpeed();
							break;
						case 2:
							upgradeHandling();
							break;
						case 3:
							// Each weapon pickup switches weaponMode and then upgrades that weapon.
							// The upgrade sets levelLabel, which the hint below appends for types
							// 3 to 6, so the upgrade must come first.
							weaponMode = 0;
							upgradeNormalBonus();
							break;
						case 4:
							weaponMode = 1;
							upgradeDoubleBonus();
							break;
						case 5:
							weaponMode = 2;
							upgradeTripleBonus();
							break;
						case 6:
							weaponMode = 3;
							upgradeMissiles();
							break;
						case 7:
							widenTargetRange();
							break;
						case 8:
						case 9:
							this.pickupCount++;
							GameScreen.instance.collectPart();
							break;
					}
					GameScreen.pickupIcon = GameConfig.pickupTypes[i];
					GameScreen.pickupTime = GameScreen.gameTicks;
					if (GameConfig.pickupTypes[i] >= 3 && GameConfig.pickupTypes[i] <= 6) {
						GameScreen.pickupText = new StringBuffer().append(GameScreen.LABEL_HUD[GameScreen.instance.language][GameScreen.pickupIcon]).append(levelLabel).toString();
					} else {
						GameScreen.pickupText = GameScreen.LABEL_HUD[GameScreen.instance.language][GameScreen.pickupIcon];
					}
					GameConfig.pickups[i] = null;
					GameConfig.pickupsLeft--;
				}
			}
		}
	}
	public final void update(){
		if (targetingEnabled) {
			findTarget();
		}
		if (GameScreen.instance.state == 3) {
			collectPickups();
		}
		// 对手先到终点则比赛已输 | The race is lost once the rival reaches the finish first
		if (GameScreen.instance.target != null && GameScreen.instance.target.sprite.y >= GameConfig.raceLength && GameConfig.distance < GameConfig.raceLength) {
			lostRace = 1;
		}
		if (shotCount > 0) {
			updateShots();
		}
		// Crash phase 6 halves speed each tick and lifts the rider by 10 until above -40. The bike
		// follows crash1Offset, holding the last frame. After 1500 ms it switches to phase 7 and
		// restarts the timer and frame.
		if (poseIndex == 6) {
			speed /= 2;
			pitch = 0;
			now = System.currentTimeMillis();
			if (now - crashStart > 1500) {
				crashStart = now;
				crashFrame = 0;
				setPose((byte)7);
			} else {
				if (sprites[poseIndex].getRefPixelY() > -40) {
					setPosition(sprites[poseIndex].getRefPixelX(), sprites[poseIndex].getRefPixelY() - 10);
				}
				sprites[8].setRefPixelPosition(sprites[poseIndex].getRefPixelX() - crash1OffsetX[crashFrame], GameScreen.refHeight - GameScreen.instance.groundMargin + crash1OffsetY[crashFrame]);
				if (crashFrame < crash1OffsetX.length - 1) {
					crashFrame++;
				}
			}
		} else if (poseIndex == 7) {
			speed = 0;
			now = System.currentTimeMillis();
			if (sprites[poseIndex].getRefPixelY() < GameConfig.floorY + 20 && now - crashStart < 1500) {
				setPosition(sprites[poseIndex].getRefPixelX(), sprites[poseIndex].getRefPixelY() + 5);
				sprites[9].setRefPixelPosition(sprites[poseIndex].getRefPixelX() - crash2OffsetX[crashFrame], GameScreen.refHeight - GameScreen.instance.groundMargin + crash2OffsetY[crashFrame]);
				if (crashFrame < crash2OffsetX.length - 1) {
					crashFrame++;
				}
			} else if (now - crashStart > 1500) {
				setPosition(sprites[poseIndex].getRefPixelX(), GameScreen.refHeight - GameScreen.instance.groundMargin);
				setPose((byte)0);
			}
		}

		int tiltDelta;
		if (autopilot) {
			// Autopilot steers toward the middle of the road, with a dead band of ±40 pixels, so
			// the bike does not lean on small errors.
			tiltDelta = GameConfig.scrollX + GameConfig.viewShiftX - sprites[poseIndex].getRefPixelX();
			if (tiltDelta > 40) {
				leanRight();
			} else if (tiltDelta < -40) {
				leanLeft();
			}
		} else {
			// tiltDelta is reused three times here: first as the track-curve index, then as the
			// horizontal offset from the curve, and above as the steering error.
			if ((tiltDelta = GameConfig.trackPosition % GameConfig.trackCurve.length) != this.lastTrackIndex) {
				int lastEntry = this.lastTrackIndex;
				int newEntry = tiltDelta;
				int verticalDiff = GameConfig.trackCurve[lastEntry] - GameConfig.trackCurve[newEntry];
				GameConfig.trackOffsetY -= verticalDiff;
				if (verticalDiff > 0) {
					GameConfig.slope += 1;
				} else if (verticalDiff < 0) {
					GameConfig.slope -= 1;
				}
				this.lastTrackIndex = newEntry;
				// Within ±10 of the curve, balance grows by 10*speed. Inside balanceRange it grows
				// by up to 50, scaled linearly (with balanceRange 40 and offset 20, +25). Outside
				// that band it loses |offset|*speed/10, floored at 0.
				if ((tiltDelta = GameConfig.viewShiftX + GameConfig.trackCurve[this.lastTrackIndex]) > -10 && tiltDelta < 10) {
					balanceMeter += 10 * speed;
				} else if (tiltDelta > -GameConfig.balanceRange && tiltDelta < GameConfig.balanceRange) {
					balanceMeter += 50 * (GameConfig.balanceRange - Math.abs(tiltDelta)) / GameConfig.balanceRange;
				} else {
					if (balanceMeter > 0) {
						balanceMeter -= Math.abs(tiltDelta) * speed / 10;
					}
					if (balanceMeter < 0) {
						balanceMeter = 0;
					}
				}
			}
		}
		// Without active leaning, pitch returns toward 0 by pitchDecay per tick. If it overshoots
		// past zero it snaps to 0 with pose 1 and the rest of update is skipped.
		if (!leaning && poseIndex != 6 && poseIndex != 7) {
			if (pitch > 0) {
				pitch -= pitchDecay;
				if (pitch < 0) {
					pitch = 0;
					setPose((byte)1);
					return;
				}
				if (pitch >= pitchThreshold) {
					if (poseIndex != 5) {
						setPose((byte)5);
					}
					if (pitch > maxPitch) {
						pitch = maxPitch;
					}
				} else if (pitch < pitchThreshold && poseIndex != 4) {
					setPose((byte)4);
				}
			} else if (pitch < 0) {
				pitch += pitchDecay;
				if (pitch > 0) {
					pitch = 0;
					setPose((byte)1);
					return;
				}
				if (pitch <= -pitchThreshold) {
					if (poseIndex != 3) {
						setPose((byte)3);
					}
					if (pitch < -maxPitch) {
						pitch = -maxPitch;
					}
				} else if (pitch > -pitchThreshold && poseIndex != 2) {
					setPose((byte)2);
				}
			} else {
				pitch = 0;
				if (poseIndex != 1) {
					setPose((byte)1);
				}
			}
		}

	}
	public final void render(Graphics graphics){
		if (shotCount > 0) {
			for (int i = 0; i < shots.length; i++) {
				// 绘制仍存在的弹丸
				if (shots[i] != null) {
					shots[i].paint(graphics);
				}
			}
		}
		switch(poseIndex){
			case 6:
				// The crash shadow slides down linearly to a quarter of fallDepth over 1500 ms,
				// then stays there in phase 7.
				GameScreen.drawShadow( graphics, sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX, GameConfig.groundY + (int)((GameConfig.fallDepth>>2)*(now - crashStart))/1500);
				sprites[6].paint(graphics);
				sprites[8].paint(graphics);
				break;
			case 7:
				GameScreen.drawShadow(graphics, sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX, GameConfig.groundY + (GameConfig.fallDepth>>2));
				sprites[7].paint(graphics);
				sprites[9].paint(graphics);
				break;
			default:
				GameScreen.drawShadow(graphics, sprites[poseIndex].getRefPixelX() - GameConfig.scrollX - GameConfig.viewShiftX, GameConfig.groundY);
				sprites[poseIndex].paint(graphics);
				break;
		}
	}
}
