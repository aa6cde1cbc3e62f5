/**
 * Simulates one race car: the constructor registers its display objects with the owning RaceCanvas
 * and places it on the starting grid, then each frame either setControlFlags or updateSteering
 * fills the key bitmask in controls, and step turns it into motion. step eases the heading toward
 * car_target_heading, moves the car along it, resolves one car-to-car collision, keeps it on the
 * road, and derives speed from rpm and gear. Cars change each other's position, speed and heading
 * during collisions, and they use the shared collided flags so that each pair is resolved only
 * once.
 */
class Car {

	static final int MAX_GEAR_LIMIT = 400;

	/**
	 * Percent of topSpeed reached at maxRpm in each gear, indexed directly by gear, which the
	 * shifting code keeps between 1 and 6.
	 */
	static final int[] GEAR_RATIOS = {0, 16, 30, 55, 75, 90, 100};

	RaceCanvas owner;

	int index;

	int bodyObject;

	int partObject;

	int[] puffObjects;

	int car_world_x;

	int car_world_y;

	int car_world_z;

	/**
	 * Heading where 65536 is a full turn; the sine lookups keep only bits 8 to 15, so values
	 * outside 0..65535 still give the right angle.
	 */
	int car_world_orientation;

	int lap;

	int speed;

	int mass;

	int rpm;

	int maxRpm;

	int car_target_heading;

	int x;

	int topSpeed;

	/**
	 * Bitmask of RaceCanvas KEY_ flags that step reads to choose throttle, brake and steering.
	 */
	long controls;

	int engine;

	int gearing;

	int gear;

	int place;

	boolean current_car_action;

	boolean skidding;

	boolean finished;

	/**
	 * One flag per car; while either car of a pair has its flag set, step skips that pair.
	 */
	boolean[] collided;

	Car(RaceCanvas owner, int index, int bodySet, int partSet, int puffSet) {
		this.mass = 15;
		this.topSpeed = 128000;
		this.gear = 1;
		this.maxRpm = 6500;
		this.owner = owner;
		this.index = index;
		// Two puff handles, then body and part, all added at the origin before reset places the
		// car.
		this.puffObjects = new int[]{owner.addObject(puffSet, 0, 0, 0), owner.addObject(puffSet, 0, 0, 0)};
		this.bodyObject = owner.addObject(bodySet, 0, 0, 0);
		this.partObject = owner.addObject(partSet, 0, 0, 0);
		this.collided = new boolean[owner.carCount];
		reset();
	}

	void reset() {
		// The grid uses two columns at x = 800 and -800, staggered by 512: index 0 is at (800, 0),
		// 1 at (-800, -512), 2 at (800, -1024) and 3 at (-800, -1536).
		this.car_world_x = 800 - ((this.index % 2) * 1600);
		this.car_world_y = (((-(this.index / 2)) * 4) - ((this.index % 2) * 2)) << 8;
		this.car_world_z = 0;
		this.lap = 1;
		this.current_car_action = false;
	}

	void setControlFlags(long controls) {
		// A finished car, or any car during the finish countdown, is held on KEY_8 and ignores the
		// input passed in.
		if (this.finished || this.owner.finishTimer > 0) {
			this.controls = RaceCanvas.KEY_8;
		} else {
			this.controls = controls;
		}
	}

	void configure(int mass, int engine, int gearing, int place) {
		this.mass = mass;
		this.engine = engine;
		this.topSpeed = (500 - (this.engine * 50)) << 8;
		this.gearing = gearing;
		this.place = place;
	}

	void updateSteering() {
		if (this.finished || this.owner.finishTimer > 0) {
			this.controls = RaceCanvas.KEY_8;
			return;
		}
		// The low 16 bits of the road segment, plus five times the lateral offset, give the
		// heading the AI wants, and sdx is its wrapped difference from the current heading.
		int segment = this.owner.getSegmentAt(this.car_world_y);
		int sdx = this.owner.wrapDelta((segment & 0xFFFF) + (this.car_world_x * 5), this.car_world_orientation);
		int adx = Math.abs(sdx);
		// Below a fifth of top speed the AI always accelerates; after that, a heading error just
		// above 4096 makes it coast or brake, and this band widens with speed.
		if (this.topSpeed / 5 > this.speed) {
			this.controls = RaceCanvas.KEY_2;
		} else if (adx > 4096 && adx < (4096 + (this.speed / 10))) {
			this.controls = 0L;
		} else if (adx > 4096 && adx < (4096 + (this.speed / 6))) {
			this.controls = RaceCanvas.KEY_8;
		} else {
			this.controls = RaceCanvas.KEY_2;
		}
		// Steering is random: a larger error or a higher speed makes sdx*speed more likely to beat
		// the roll out of 4194304, so the correction starts sooner.
		int chance = ResourceLoader.random(1048576 * 4);
		if (sdx > 2048 && (long) sdx * this.speed > chance) {
			this.controls |= RaceCanvas.KEY_6;
		} else if (sdx < -2048 && (long) sdx * this.speed < (-chance)) {
			this.controls |= RaceCanvas.KEY_4;
		}
	}

	void step(int dx) {
		// Engine weight adds to mass here, so heavier cars turn more slowly; with dx 60 and
		// car_mass 20, a 1036-unit gap closes by 51 in one step.
		int car_mass = this.mass + this.engine;
		// turn toward the target heading, taking the shorter way around
		if (this.car_target_heading > this.car_world_orientation) {
			if (this.car_target_heading - this.car_world_orientation > 32768) {
				this.car_world_orientation -= ((dx * (65536 - (this.car_target_heading - this.car_world_orientation))) / (car_mass * 60));
			} else {
				this.car_world_orientation += ((dx * (this.car_target_heading - this.car_world_orientation)) / (car_mass * 60));
			}
		} else if (this.car_world_orientation - this.car_target_heading > 32768) {
			this.car_world_orientation += ((dx * (65536 - (this.car_world_orientation - this.car_target_heading))) / (car_mass * 60));
		} else {
			this.car_world_orientation -= ((dx * (this.car_world_orientation - this.car_target_heading)) / (car_mass * 60));
		}
		// Motion is relative to the road: index 64 of the 256-entry table is a quarter turn, so
		// the second lookup gives the cosine.
		int direction = (this.car_world_orientation - this.owner.getRoadHeading()) >> 8;
		int x_speed = (this.owner.sineTable[direction & 255] * this.speed) >> 15;
		int y_speed = (this.owner.sineTable[(direction + 64) & 255] * this.speed) >> 15;
		// dx/60 scales the movement so that dx = 60 moves one full speed unit.
		this.car_world_x -= x_speed * dx / 60;
		this.car_world_y += y_speed * dx / 60;
		boolean collision = false;
		// resolve at most one collision with a nearby car per step
		for (int i = 0; i < this.owner.carCount; i++) {
			if (this.owner.cars[i] != this && !this.collided[i] && !this.owner.cars[i].collided[this.index]) {
				long x_delta = this.owner.cars[i].car_world_x - this.car_world_x;
				long y_delta = this.owner.cars[i].car_world_y - this.car_world_y;
				// 640000 is 800 squared, so cars closer than 800 units collide, except at exactly
				// the same point, where dividing by distance_squared would fail.
				long reach_squared = 640000L;
				long distance_squared = (x_delta * x_delta) + (y_delta * y_delta);
				if (distance_squared < reach_squared && distance_squared > 0) {
					int other_heading = (this.owner.cars[i].car_world_orientation - this.owner.getRoadHeading()) >> 8;
					int other_x_speed = (this.owner.sineTable[other_heading & 255] * this.owner.cars[i].speed) >> 15;
					int other_y_speed = (this.owner.sineTable[(other_heading + 64) & 255] * this.owner.cars[i].speed) >> 15;
					// Each velocity is projected onto the line between the two cars; the
					// difference is exchanged in proportion to the mass ratio, and the lighter car
					// gets the larger change.
					long my_speed = (x_delta * x_speed) + (y_delta * y_speed);
					long other_speed = (x_delta * other_x_speed) + (y_delta * other_y_speed);
					long my_mass = this.mass;
					long other_mass = this.owner.cars[i].mass;
					int my_x_speed = (int) (x_speed - ((x_delta * (my_speed - other_speed) * other_mass) / (distance_squared * my_mass)));
					int my_y_speed = (int) (y_speed - ((y_delta * (my_speed - other_speed) * other_mass) / (distance_squared * my_mass)));
					int other_x_speed2 = (int) (other_x_speed - ((x_delta * (other_speed - my_speed) * my_mass) / (distance_squared * other_mass)));
					int other_y_speed2 = (int) (other_y_speed - ((y_delta * (other_speed - my_speed) * my_mass) / (distance_squared * other_mass)));
					// computeAngle packs the magnitude into the high 32 bits and the angle into
					// the low 16; the magnitude is shifted back up by 8 to speed scale, and the
					// road heading is added back to the angle.
					long my_motion = this.owner.computeAngle(0, 0, my_x_speed, my_y_speed);
					// Both cars are pushed apart along the line between them by the fraction of
					// the reach that overlaps, so they move more the deeper they overlap.
					this.car_world_x = (int) (this.car_world_x - ((x_delta * (reach_squared - distance_squared)) / reach_squared));
					this.car_world_y = (int) (this.car_world_y - ((y_delta * (reach_squared - distance_squared)) / reach_squared));
					this.speed = ((int) (my_motion >> 32)) << 8;
					this.car_world_orientation = ((int) (my_motion & 65535)) + this.owner.getRoadHeading();
					this.collided[i] = true;
					long other_motion = this.owner.computeAngle(0, 0, other_x_speed2, other_y_speed2);
					this.owner.cars[i].car_world_x = (int) (this.owner.cars[i].car_world_x + ((x_delta * (reach_squared - distance_squared)) / reach_squared));
					this.owner.cars[i].car_world_y = (int) (this.owner.cars[i].car_world_y + ((y_delta * (reach_squared - distance_squared)) / reach_squared));
					this.owner.cars[i].speed = ((int) (other_motion >> 32)) << 8;
					this.owner.cars[i].car_world_orientation = ((int) (other_motion & 65535)) + this.owner.getRoadHeading();
					this.owner.cars[i].collided[this.index] = true;
					if (i == this.owner.playerIndex || this.index == this.owner.playerIndex) {
						collision = true;
					}
					// The loop stops after one pair, so a step resolves at most one collision.
					break;
				}
			}
		}
		if (this.index == this.owner.playerIndex) {
			// The skid sound starts beyond 6656 units from the road heading, and skidding clears
			// only below 1280; this gap stops the sound from retriggering, and the shared 1000
			// cooldown limits both sounds.
			if (this.owner.musicOn && !this.skidding && this.owner.soundCooldown <= 0 && Math.abs(this.owner.wrapDelta(this.car_target_heading, this.owner.getRoadHeading())) > 6656) {
				this.skidding = true;
				this.owner.soundCooldown = 1000;
				this.owner.playSoundIfEnabled(101, false);
			} else {
				if (Math.abs(this.owner.wrapDelta(this.car_target_heading, this.owner.getRoadHeading())) < 1280) {
					this.skidding = false;
				}
				if (this.owner.musicOn && collision && this.owner.soundCooldown <= 0) {
					this.owner.playSoundIfEnabled(102, false);
					this.owner.soundCooldown = 1000;
				}
			}
		}
		// push the car back onto the road and point it inward
		if (this.car_world_x < -2000 || this.car_world_x > 2000) {
			// A car past ±2000 is clamped to ±1800 and aligned with the road; it then aims 4096
			// units off the road, its side decided by the clamped x, and loses a quarter of its
			// rpm.
			this.car_world_x = Math.max(-1800, Math.min(1800, this.car_world_x));
			this.car_world_orientation = this.owner.getRoadHeading();
			this.car_target_heading = this.car_world_orientation;
			if (this.car_world_x == -1800) {
				this.car_target_heading -= 4096;
			} else {
				this.car_target_heading += 4096;
			}
			this.rpm = (this.rpm * 3) / 4;
		}
		int rate;
		if ((this.controls & RaceCanvas.KEY_2) != 0 || (this.controls & RaceCanvas.KEY_1) != 0 || (this.controls & RaceCanvas.KEY_3) != 0) {
			// Gaining rpm gets harder with mass, gear and speed: mass 15 in gear 1 at rest gains
			// 800000/3000 = 266 rpm per 60 dx.
			rate = 800000 / (((this.mass * 100) + (this.gear * 1500)) + (this.speed >> 3));
			// When speed falls below the previous gear's range, the gear is chosen from the speed,
			// in thirds of topSpeed, and rpm is recomputed so that speed stays the same.
			if (this.gear > 1 && this.speed < ((this.topSpeed * GEAR_RATIOS[this.gear - 1]) / 150)) {
				this.gear = 1 + ((this.speed * 3) / this.topSpeed);
				this.rpm = (int) ((this.speed * 100L * this.maxRpm) / (GEAR_RATIOS[this.gear] * this.topSpeed));
			}
		} else if ((this.controls & RaceCanvas.KEY_8) != 0 || (this.controls & RaceCanvas.KEY_7) != 0 || (this.controls & RaceCanvas.KEY_9) != 0) {
			// Braking loses rpm faster than coasting, and it is slowed by mass plus engine rather
			// than by gear.
			rate = -5000 / (this.mass + this.engine);
		} else {
			rate = (-500) / (this.mass + (this.gear * 5));
		}
		this.rpm = Math.max(0, Math.min(this.maxRpm, this.rpm + ((rate * dx) / 60)));
		// Speed follows rpm: at 6500 rpm, gear 1 gives 16% of topSpeed and gear 6 gives all of it.
		this.speed = (int) (((((long) this.rpm * GEAR_RATIOS[this.gear]) * this.topSpeed) / (this.maxRpm * 100)));
		// shift up once the rpm passes the car's shift point
		if (this.gear < 6 && this.rpm > ((this.maxRpm * (8 - this.gearing)) / 9)) {
			this.gear++;
			this.rpm = (int) ((this.speed * 100L * this.maxRpm) / (GEAR_RATIOS[this.gear] * this.topSpeed));
		}
		int heading_delta = this.owner.wrapDelta(this.car_target_heading, this.owner.getRoadHeading());
		// One key group adds 4000 and the other subtracts 4000, but only while the road-relative
		// heading is inside ±9216; if neither applies, the heading holds.
		if (!((this.controls & RaceCanvas.KEY_1) == 0 && (this.controls & RaceCanvas.KEY_4) == 0 && (this.controls & RaceCanvas.KEY_7) == 0) && heading_delta > -9216) {
			rate = 4000;
		} else if (((this.controls & RaceCanvas.KEY_3) == 0 && (this.controls & RaceCanvas.KEY_6) == 0 && (this.controls & RaceCanvas.KEY_9) == 0) || heading_delta >= 9216) {
			rate = 0;
		} else {
			rate = -4000;
		}
		// Turning scales with speed as a fraction of topSpeed, so a car at rest cannot change its
		// target heading.
		this.car_target_heading = this.car_target_heading + ((rate * dx) * (this.speed >> 8)) / (60 * (this.topSpeed >> 8));
	}
}
