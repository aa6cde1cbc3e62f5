class Car {

	static final int MAX_GEAR_LIMIT = 400;

	static final int[] GEAR_RATIOS = {0, 16, 30, 55, 75, 90, 100};

	RaceCanvas owner;

	int index;

	int startX;

	int startY;

	int[] wheelBases;

	int car_world_x;

	int car_world_y;

	int car_world_z;

	int car_world_orientation;

	int throttle;

	int speed;

	int mass;

	int I_rpm;

	int y;

	int car_target_world;

	int x;

	int I_hp;

	long I_car_state;

	int I_car_skill;

	int I_use_B_val;

	int I_car_to_spawn;

	int steerLimit;

	boolean current_car_action;

	boolean I_is_player_car;

	boolean I_end_race;

	boolean[] I_car_collisions;

	Car(RaceCanvas owner, int index, int spawn_stationary_ai, int car_world_orientation, int car_stationary_ai) {
		this.mass = 15;
		this.I_hp = 128000;
		this.I_car_to_spawn = 1;
		this.y = 6500;
		this.owner = owner;
		this.index = index;
		this.wheelBases = new int[]{owner.addObject(car_stationary_ai, 0, 0, 0), owner.addObject(car_stationary_ai, 0, 0, 0)};
		this.startX = owner.addObject(spawn_stationary_ai, 0, 0, 0);
		this.startY = owner.addObject(car_world_orientation, 0, 0, 0);
		this.car_world_x = this.car_world_x;
		this.car_world_y = this.car_world_y;
		this.car_world_z = this.car_world_z;
		this.I_car_collisions = new boolean[owner.carCount];
		reset();
	}

	void reset() {
		this.car_world_x = 800 - ((this.index % 2) * 1600);
		this.car_world_y = (((-(this.index / 2)) * 4) - ((this.index % 2) * 2)) << 8;
		this.car_world_z = 0;
		this.throttle = 1;
		this.current_car_action = false;
	}

	void setControlFlags(long I_car_state) {
		if (this.I_end_race || this.owner.finishTimer > 0) {
			this.I_car_state = 256L;
		} else {
			this.I_car_state = I_car_state;
		}
	}

	void configure(int mass, int texture, int t, int collision_height) {
		this.mass = mass;
		this.I_car_skill = texture;
		this.I_hp = (500 - (this.I_car_skill * 50)) << 8;
		this.I_use_B_val = t;
		this.steerLimit = collision_height;
	}

	void updateSteering() {
		if (this.I_end_race || this.owner.finishTimer > 0) {
			this.I_car_state = 256L;
			return;
		}
		int I_segment = this.owner.getSegmentAt(this.car_world_y);
		int sdx = this.owner.wrapDelta((I_segment & 0xFFFF) + (this.car_world_x * 5), this.car_world_orientation);
		int da = I_segment >> 16;
		int adx = Math.abs(sdx);
		if (this.I_hp / 5 > this.speed) {
			this.I_car_state = 4L;
		} else if (adx > 4096 && adx < (4096 + (this.speed / 10))) {
			this.I_car_state = 0L;
		} else if (adx > 4096 && adx < (4096 + (this.speed / 6))) {
			this.I_car_state = 256L;
		} else {
			this.I_car_state = 4L;
		}
		int h12 = ResourceLoader.random(1048576 * 4);
		if (sdx > 2048 && (long) sdx * this.speed > h12) {
			this.I_car_state |= 64;
		} else if (sdx < -2048 && (long) sdx * this.speed < (-h12)) {
			this.I_car_state |= 16;
		}
	}

	void step(int dx) {
		int car_mass = this.mass + this.I_car_skill;
		// turn toward the target heading, taking the shorter way around
		if (this.car_target_world > this.car_world_orientation) {
			if (this.car_target_world - this.car_world_orientation > 32768) {
				this.car_world_orientation -= ((dx * (65536 - (this.car_target_world - this.car_world_orientation))) / (car_mass * 60));
			} else {
				this.car_world_orientation += ((dx * (this.car_target_world - this.car_world_orientation)) / (car_mass * 60));
			}
		} else if (this.car_world_orientation - this.car_target_world > 32768) {
			this.car_world_orientation += ((dx * (65536 - (this.car_world_orientation - this.car_target_world))) / (car_mass * 60));
		} else {
			this.car_world_orientation -= ((dx * (this.car_world_orientation - this.car_target_world)) / (car_mass * 60));
		}
		int h14 = (this.car_world_orientation - this.owner.getPosition()) >> 8;
		int x_speed = (this.owner.sineTable[h14 & 255] * this.speed) >> 15;
		int y_speed = (this.owner.sineTable[(h14 + 64) & 255] * this.speed) >> 15;
		int x_speed2 = this.car_world_x - (x_speed * dx / 60);
		this.car_world_x = x_speed2;
		this.car_world_y += y_speed * dx / 60;
		boolean collision = false;
		// resolve at most one collision with a nearby car per step
		for (int i = 0; i < this.owner.carCount; i++) {
			if (this.owner.cars[i] != this && !this.I_car_collisions[i] && !this.owner.cars[i].I_car_collisions[this.index]) {
				long x_delta = this.owner.cars[i].car_world_x - this.car_world_x;
				long y_delta = this.owner.cars[i].car_world_y - this.car_world_y;
				long h0 = 640000L;
				long distance_squared = (x_delta * x_delta) + (y_delta * y_delta);
				if (distance_squared < h0 && distance_squared > 0) {
					int other_heading = (this.owner.cars[i].car_world_orientation - this.owner.getPosition()) >> 8;
					int other_x_speed = (this.owner.sineTable[other_heading & 255] * this.owner.cars[i].speed) >> 15;
					int other_y_speed = (this.owner.sineTable[(other_heading + 64) & 255] * this.owner.cars[i].speed) >> 15;
					long my_speed = (x_delta * x_speed) + (y_delta * y_speed);
					long other_speed = (x_delta * other_x_speed) + (y_delta * other_y_speed);
					long my_mass = this.mass;
					long other_mass = this.owner.cars[i].mass;
					int my_x_speed = (int) (x_speed - ((x_delta * (my_speed - other_speed) * other_mass) / (distance_squared * my_mass)));
					int my_y_speed = (int) (y_speed - ((y_delta * (my_speed - other_speed) * other_mass) / (distance_squared * my_mass)));
					int other_x_speed2 = (int) (other_x_speed - ((x_delta * (other_speed - my_speed) * my_mass) / (distance_squared * other_mass)));
					int other_y_speed2 = (int) (other_y_speed - ((y_delta * (other_speed - my_speed) * my_mass) / (distance_squared * other_mass)));
					long h18 = this.owner.computeAngle(0, 0, my_x_speed, my_y_speed);
					this.car_world_x = (int) (this.car_world_x - ((x_delta * (h0 - distance_squared)) / h0));
					this.car_world_y = (int) (this.car_world_y - ((y_delta * (h0 - distance_squared)) / h0));
					this.speed = ((int) (h18 >> 32)) << 8;
					this.car_world_orientation = ((int) (h18 & 65535)) + this.owner.getPosition();
					this.I_car_collisions[i] = true;
					long h19 = this.owner.computeAngle(0, 0, other_x_speed2, other_y_speed2);
					this.owner.cars[i].car_world_x = (int) (this.owner.cars[i].car_world_x + ((x_delta * (h0 - distance_squared)) / h0));
					this.owner.cars[i].car_world_y = (int) (this.owner.cars[i].car_world_y + ((y_delta * (h0 - distance_squared)) / h0));
					this.owner.cars[i].speed = ((int) (h19 >> 32)) << 8;
					this.owner.cars[i].car_world_orientation = ((int) (h19 & 65535)) + this.owner.getPosition();
					this.owner.cars[i].I_car_collisions[this.index] = true;
					if (i == this.owner.playerIndex || this.index == this.owner.playerIndex) {
						collision = true;
					}
					break;
				}
			}
		}
		if (this.index == this.owner.playerIndex) {
			if (this.owner.musicOn && !this.I_is_player_car && this.owner.I_is_cutscene_container <= 0 && Math.abs(this.owner.wrapDelta(this.car_target_world, this.owner.getPosition())) > 6656) {
				this.I_is_player_car = true;
				this.owner.I_is_cutscene_container = 1000;
				this.owner.playSoundIfEnabled(101, false);
			} else {
				if (Math.abs(this.owner.wrapDelta(this.car_target_world, this.owner.getPosition())) < 1280) {
					this.I_is_player_car = false;
				}
				if (this.owner.musicOn && collision && this.owner.I_is_cutscene_container <= 0) {
					this.owner.playSoundIfEnabled(102, false);
					this.owner.I_is_cutscene_container = 1000;
				}
			}
		}
		// push the car back onto the road and point it inward
		if (this.car_world_x < -2000 || this.car_world_x > 2000) {
			this.car_world_x = Math.max(-1800, Math.min(1800, this.car_world_x));
			this.car_world_orientation = this.owner.getPosition();
			this.car_target_world = this.car_world_orientation;
			if (this.car_world_x == -1800) {
				this.car_target_world -= 4096;
			} else {
				this.car_target_world += 4096;
			}
			this.I_rpm = (this.I_rpm * 3) / 4;
		}
		int I_a;
		if ((this.I_car_state & 4) != 0 || (this.I_car_state & 2) != 0 || (this.I_car_state & 8) != 0) {
			I_a = 800000 / (((this.mass * 100) + (this.I_car_to_spawn * 1500)) + (this.speed >> 3));
			if (this.I_car_to_spawn > 1 && this.speed < ((this.I_hp * GEAR_RATIOS[this.I_car_to_spawn - 1]) / 150)) {
				this.I_car_to_spawn = 1 + ((this.speed * 3) / this.I_hp);
				this.I_rpm = (int) ((this.speed * 100L * this.y) / (GEAR_RATIOS[this.I_car_to_spawn] * this.I_hp));
			}
		} else if ((this.I_car_state & 256) != 0 || (this.I_car_state & 128) != 0 || (this.I_car_state & 512) != 0) {
			I_a = -5000 / (this.mass + this.I_car_skill);
		} else {
			I_a = (-500) / (this.mass + (this.I_car_to_spawn * 5));
		}
		this.I_rpm = Math.max(0, Math.min(this.y, this.I_rpm + ((I_a * dx) / 60)));
		this.speed = (int) (((((long) this.I_rpm * GEAR_RATIOS[this.I_car_to_spawn]) * this.I_hp) / (this.y * 100)));
		int h1 = this.speed;
		// shift up once the rpm passes the car's shift point
		if (this.I_car_to_spawn < 6 && this.I_rpm > ((this.y * (8 - this.I_use_B_val)) / 9)) {
			this.I_car_to_spawn++;
			this.I_rpm = (int) ((h1 * 100L * this.y) / (GEAR_RATIOS[this.I_car_to_spawn] * this.I_hp));
		}
		int heading_delta = this.owner.wrapDelta(this.car_target_world, this.owner.getPosition());
		if (!((this.I_car_state & 2) == 0 && (this.I_car_state & 16) == 0 && (this.I_car_state & 128) == 0) && heading_delta > -9216) {
			I_a = 4000;
		} else if (((this.I_car_state & 8) == 0 && (this.I_car_state & 64) == 0 && (this.I_car_state & 512) == 0) || heading_delta >= 9216) {
			I_a = 0;
		} else {
			I_a = -4000;
		}
		this.car_target_world = this.car_target_world + ((I_a * dx) * (this.speed >> 8)) / (60 * (this.I_hp >> 8));
	}
}
