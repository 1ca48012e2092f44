/*
 * Runs a seeded ranch battle in which two to ten teams each start on one farm, fight with units,
 * and win by owning every farm. The constructor lays out the farms, props, animals, units and
 * first crows using one Random, so all of this class's random draws share that seed. After that,
 * callers drive the game through update, which advances animals, crows, bots, movement, fighting,
 * bullets, capture and elimination in a fixed order. Player input reaches the world through order,
 * shootCrow, forfeit and assignSeats, all of which mutate the public lists directly. Clients can
 * read Events, which carry increasing serial numbers.
 */
package ir.valvaro.ar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/** Ranch battle simulation: farms, units, animals, crows and bullets. */
public final class RanchWorld {
    /**
     * Unit.mode values; update and order switch movement and targeting on them.
     */
    public static final int IDLE = 0, MOVE = 1, ATTACK = 2;
    /**
     * Stances, ordered so that comparisons like stance >= PRONE select both lying stances, PRONE
     * and CRAWL.
     */
    public static final int STAND = 0, SIT = 1, PRONE = 2, CRAWL = 3;
    /**
     * Animal type values 0 to 4 index the Animal height and radius tables, so HEN shares 3 with
     * CROW; CROW is also used as an event kind, a value the event constants below leave free.
     */
    public static final int COW = 0, SHEEP = 1, HORSE = 2, CROW = 3, HEN = 3, ROOSTER = 4;
    /**
     * Event kinds stored in Event.kind; descending from a roof also emits CAPTURE with team -1.
     */
    public static final int SHOT = 0, DEFEAT = 1, ANIMAL = 2, BOOM = 4, CAPTURE = 5;
    public static final int TREE = 0, BARREL = 1, HOUSE = 2;
    /**
     * FARM_D and FARM_W size the default farm rectangle; RANGE is the horizontal firing and
     * engagement distance used by fight, order and the bot logic.
     */
    public static final float FARM_D = 0.420f, FARM_W = 0.297f, RANGE = 0.270f;

    /**
     * Indexed by team id 0..9; null slots are teams not in this match.
     */
    public final Team[] teams = new Team[10];
    public final ArrayList<Farm> farms = new ArrayList<>();
    /**
     * Houses are added first, one per farm, so Farm.house and Unit.roof index into this list;
     * trees and barrels follow.
     */
    public final ArrayList<Prop> props = new ArrayList<>();
    public final ArrayList<Unit> units = new ArrayList<>();
    public final ArrayList<Animal> animals = new ArrayList<>();
    public final ArrayList<Crow> crows = new ArrayList<>();
    public final ArrayList<Bullet> bullets = new ArrayList<>();
    public final ArrayList<Blast> blasts = new ArrayList<>();
    /**
     * Keeps only the newest 40 events; see event.
     */
    public final ArrayList<Event> events = new ArrayList<>();
    public RanchConfig config;
    public float[] outline = new float[0];
    public float radius;
    public float time;
    /**
     * winner is -1 while play continues, -2 when no team is left standing, otherwise the winning
     * team id; crowQuota caps how many crows ever spawn and crowArrived counts those spawned.
     */
    public int winner = -1, eventSerial, bulletSerial, crowQuota, crowArrived;
    /**
     * Seconds left until the next crow spawn attempt.
     */
    public float nextCrow;
    private Random random;
    private RanchPath paths;
    private RanchPath horsePaths; // routes for mounted units

    /**
     * Builds an empty world with default config and no Random; only the other constructor makes a
     * playable world.
     */
    public RanchWorld() { config = new RanchConfig(); }
    public RanchWorld(RanchConfig requested, List<Team> players) {
        // The config is copied from the request, while the request's own field values drive the
        // layout below.
        config = new RanchConfig(requested); requested.validate();
        // Both the count check and the id check below reject bad input before any farm is built.
        if (players.size() < 2 || players.size() > 10) throw new IllegalArgumentException("۲ تا ۱۰ مزرعه لازم است");
        // The seed makes the layout reproducible: every later random choice in this class draws
        // from this Random.
        random = new Random(requested.seed);
        for (Team player : players) {
            if (player.id < 0 || player.id >= 10 || teams[player.id] != null) {
                throw new IllegalArgumentException("شناسهٔ بازیکن");
            }
            teams[player.id] = player;
        }
        for (int i = 0; i < players.size(); i++) {
            // Farm i starts owned by player i in list order; assignSeats can later permute these
            // owners.
            Farm farm = new Farm(); farm.id = i; farm.owner = players.get(i).id;
            // هر مزرعه اندازهٔ متفاوت و شکل پلی‌گون تصادفی دارد (بوم غیرهم‌شکل)
            farm.outline = RanchTerrain.polygon(random);
            // Bound is the farm polygon's extent from RanchTerrain.bound, computed before arrange
            // moves the farms.
            farm.bound = RanchTerrain.bound(farm.outline);
            farms.add(farm);
        }
        // Only once the farms are arranged can the board outline and its radius be derived, and
        // placeProp needs both.
        RanchTerrain.arrange(farms, random);
        outline = RanchTerrain.board(farms); radius = RanchTerrain.bound(outline);
        for (Farm farm : farms) {
            Prop house = new Prop(); house.type = HOUSE;
            // One house per farm, sampled with a 0.090 margin from RanchTerrain.sample; its index
            // is stored so units and roofs can refer to it.
            float[] edge = RanchTerrain.sample(farm, random, 0.090f);
            house.x = edge[0]; house.z = edge[1]; house.r = 0.069f; house.h = 0.094f;
            house.angle = farm.angle + (random.nextFloat() - 0.5f) * 0.6f; house.variant = random.nextInt(3);
            farm.house = props.size(); props.add(house);
        }
        // Trees and barrels go in after houses so placeProp can avoid them; placement failures are
        // silently skipped.
        for (int i = 0; i < requested.trees; i++) placeProp(TREE, i);
        for (int i = 0; i < requested.barrels; i++) placeProp(BARREL, i);
        // Paths are built after all props exist, as RanchPath receives the whole world; the second
        // instance uses a 0.023 clearance for mounted units.
        paths = new RanchPath(this);
        horsePaths = new RanchPath(this, 0.023f);
        for (Farm farm : farms) {
            // Count is uniform in animalsMin..animalsMax inclusive, e.g. min 4 and max 7 gives
            // nextInt(4) so 4 to 7 animals.
            int count = requested.animalsMin + random.nextInt(requested.animalsMax - requested.animalsMin + 1);
            for (int i = 0; i < count; i++) {
                Animal a = new Animal(); a.id = animals.size(); a.home = farm.id;
                // The first five animals take types 0..4 in order, so any farm with at least three
                // animals gets a horse for its first unit.
                a.type = i < 5 ? i : new int[]{COW, SHEEP, SHEEP, HEN, HORSE, ROOSTER}[random.nextInt(6)];
                // Each placement looks at the animals and units already placed, so later ones
                // spread away from earlier ones.
                float[] place = freeFarmPoint(farm, a.radius() + 0.006f, true);
                a.x = a.goalX = place[0]; a.z = a.goalZ = place[1];
                a.phase = random.nextFloat() * 6.28f; a.angle = random.nextFloat() * 6.28f;
                a.clock = 0.5f + random.nextFloat() * 5f; a.mode = random.nextInt(2);
                animals.add(a);
            }
            // ۲۲٪ احتمال: همهٔ یگان‌ها ایستاده، بدون اسب و بدون بام
            boolean chickens = random.nextFloat() < 0.22f;
            for (int i = 0; i < requested.units; i++) {
                // Unit ids encode the team as id / 100, e.g. team 3 unit 2 is 302; assignSeats and
                // rider remapping rely on this.
                Unit unit = new Unit(); unit.id = farm.owner * 100 + i; unit.team = farm.owner;
                // Height ranges over 0.036 to 0.054 (0.8 to 1.2 times 0.045).
                unit.style = random.nextInt(4); unit.height = (0.8f + random.nextFloat() * 0.4f) * 0.045f;
                float[] p = freeFarmPoint(farm, 0.012f, true);
                unit.x = unit.goalX = p[0]; unit.z = unit.goalZ = p[1];
                unit.angle = random.nextFloat() * 6.28f;
                unit.stance = chickens ? STAND : new int[]{STAND, STAND, SIT, SIT, PRONE, CRAWL}[random.nextInt(6)];
                // یگان اول سوار اسب مزرعه می‌شود و یگان دوم روی بام خانه می‌رود
                if (!chickens && i == 0) {
                    // Finds the first riderless horse on this farm; if none exists the first unit
                    // stays on foot.
                    Animal horse = null; for (Animal h : animals) if (h.home == farm.id && h.type == HORSE && h.rider < 0) { horse = h; break; }
                    if (horse != null) {
                        unit.mount = horse.id; horse.rider = unit.id;
                        // Mounted units sit at y 0.026 on top of the horse and take its position
                        // and facing.
                        unit.x = horse.x; unit.z = horse.z; unit.angle = horse.angle; unit.y = 0.026f; unit.stance = SIT;
                    }
                } else if (!chickens && i == 1) {
                    Prop house = props.get(farm.house);
                    // Offsets the roof unit up to ±0.020 along the house's local axis, inside the
                    // house box half-width of 0.053.
                    float outside = (random.nextFloat() - 0.5f) * 0.040f;
                    unit.x = house.x + (float) Math.cos(house.angle) * outside;
                    unit.z = house.z - (float) Math.sin(house.angle) * outside;
                    unit.y = 0.095f; unit.roof = farm.house;
                    unit.stance = random.nextBoolean() ? STAND : SIT;
                }
                // A first-shot delay of 0.2 to 1.2 s keeps units from all firing on the first
                // tick.
                unit.fireClock = 0.2f + random.nextFloat();
                units.add(unit);
            }
        }
        // Quota is 2 to 5 crows; two spawn at once and the rest follow on the nextCrow timer in
        // update.
        crowQuota = 2 + random.nextInt(4); spawnCrow(); spawnCrow();
        nextCrow = 9f + random.nextFloat() * 8f;
    }

    /**
     * Samples up to 500 farm points and scores each by clearance from living animals and ground
     * units, skipping points inside props. A point returns early once its clearance exceeds 0.018;
     * with spread true only after the first 36 tries, which favors better spacing. Otherwise the
     * highest-scoring sample is returned, and if every sample hit a prop, the farm's local origin
     * is.
     */
    private float[] freeFarmPoint(Farm farm, float radius, boolean spread) {
        float[] best = farm.point(0, 0); float score = -Float.MAX_VALUE;
        for (int i = 0; i < 500; i++) {
            float[] point = RanchTerrain.sample(farm, random, 0.008f + radius);
            if (staticInside(point[0], point[1], radius)) continue;
            // Clearance starts at 1 so an empty farm accepts the first prop-free point.
            float clearance = 1f;
            for (Animal animal : animals) if (animal.alive) clearance = Math.min(clearance, RanchMath.dist(point[0], point[1], animal.x, animal.z) - animal.radius() - radius);
            // Roof units are ignored because they stand above ground and do not block ground
            // placement.
            for (Unit unit : units) if (unit.alive() && unit.roof < 0) clearance = Math.min(clearance, RanchMath.dist(point[0], point[1], unit.x, unit.z) - 0.012f - radius);
            if (clearance > score) { score = clearance; best = point; }
            if (clearance > 0.018f && (!spread || i > 35)) return point;
        }
        return best;
    }
    /**
     * Tries 800 random points in the board's bounding square; a prop is accepted only inside the
     * board outline (with a 0.030 offset), at least 0.045 from other props and outside every farm
     * with a 0.035 offset.
     */
    private void placeProp(int kind, int index) {
        for (int tries = 0; tries < 800; tries++) {
            Prop prop = new Prop(); prop.type = kind;
            prop.x = (random.nextFloat() * 2 - 1) * radius; prop.z = (random.nextFloat() * 2 - 1) * radius;
            prop.h = kind == TREE ? 0.135f + random.nextFloat() * .045f : 0.030f;
            prop.r = kind == TREE ? 0.0065f * prop.h / 0.160f : 0.0115f;
            prop.angle = random.nextFloat() * 6.28f; prop.variant = index % 3;
            if (!RanchTerrain.contains(outline, prop.x, prop.z, -0.030f) || staticInside(prop.x, prop.z, 0.045f)) continue;
            boolean blocked = false; for (Farm farm : farms) if (farm.contains(prop.x, prop.z, 0.035f)) blocked = true;
            if (!blocked) { props.add(prop); return; }
        }
    }
    /**
     * True if the point lies in any prop's footprint grown by extra; used everywhere as the static
     * obstacle test.
     */
    public boolean staticInside(float x, float z, float extra) {
        for (Prop prop : props) if (prop.inside(x, z, extra)) return true;
        return false;
    }
    /**
     * Returns the distance along dir to the nearest prop hit, or infinity when none is hit.
     */
    public float coverRay(float[] origin, float[] dir) {
        float best = Float.POSITIVE_INFINITY; for (Prop prop : props) best = Math.min(best, prop.ray(origin, dir)); return best;
    }
    /**
     * Line-of-sight test between two 3D points: blocked when a prop, and optionally a living
     * animal, is hit before the end point. The small tolerances let a ray that ends exactly on a
     * surface still count as clear.
     */
    public boolean clear(float x1,float y1,float z1,float x2,float y2,float z2,boolean animals) {
        float dx=x2-x1, dy=y2-y1, dz=z2-z1; float[] dir=RanchMath.direction(dx,dy,dz), origin={x1,y1,z1};
        float limit=(float)Math.sqrt(dx*dx+dy*dy+dz*dz);
        if (coverRay(origin,dir)<limit-.001f) return false;
        if (animals) for (Animal a: this.animals) if (a.alive && RanchWorld.animalRay(origin,dir,a)<limit-.002f) return false;
        return true;
    }
    /**
     * Hit distance for a unit modeled as spheres: body plus head when upright, or head ahead and
     * legs behind along the facing when prone or crawling, e.g. height 0.045 gives body radius
     * 0.009 and offset 0.0126.
     */
    public static float unitRay(float[] o,float[] d,Unit u){
        if(!u.alive()) return Float.POSITIVE_INFINITY;
        float body=u.height*.200f, best=RanchMath.sphere(o,d,u.x,u.bodyY(),u.z,body);
        if(u.stance>=PRONE){ float dx=(float)Math.sin(u.angle)*u.height*.28f,dz=(float)Math.cos(u.angle)*u.height*.28f;
            best=Math.min(best,RanchMath.sphere(o,d,u.x+dx,u.headY(),u.z+dz,body*.8f));
            best=Math.min(best,RanchMath.sphere(o,d,u.x-dx,u.bodyY(),u.z-dz,body));} // پا عقب
        else best=Math.min(best,RanchMath.sphere(o,d,u.x,u.headY(),u.z,body*.8f));
        return best;
    }
    /**
     * Animals are a single sphere at 60% of their height with their footprint radius; dead animals
     * are never hit.
     */
    public static float animalRay(float[] o,float[] d,Animal a){return a.alive?RanchMath.sphere(o,d,a.x,a.height()*.60f,a.z,a.radius()):Float.POSITIVE_INFINITY;}

    public Unit unit(int id){for(Unit u:units) if(u.id==id) return u; return null;}
    /**
     * Counts living units of a team; elimination in update relies on this reaching zero.
     */
    public int living(int team){int n=0;for(Unit u:units) if(u.team==team&&u.alive()) n++;return n;}

    /**
     * Reassigns farms to teams so that human players get farms in the direction of their bearing,
     * indexed by team id, minimizing the sum of squared angular distances. This is a subset
     * dynamic program: cost[mask] is the best cost of seating the first bitCount(mask) active
     * teams onto the farms in mask. It assumes as many active teams as farms, which the
     * constructor sets up.
     */
    public void assignSeats(float[] bearing) {
        int farmCount = farms.size();
        ArrayList<Team> active = new ArrayList<>();
        for (Team team : teams) if (team != null) active.add(team);
        // At most ten farms gives at most 1024 masks.
        int combinations = 1 << farmCount;
        float[] cost = new float[combinations]; Arrays.fill(cost, Float.POSITIVE_INFINITY);
        int[] choice = new int[combinations]; cost[0] = 0;
        // کمترین مجموع مربع فاصلهٔ زاویه‌ای مزرعه‌ها از جهت هر بازیکن انسانی
        for (int mask = 0; mask < combinations; mask++) {
            // Teams are seated in team-id order, one per added farm, so the seated count selects
            // the next team.
            int seated = Integer.bitCount(mask); if (seated >= farmCount) continue;
            Team team = active.get(seated);
            for (int farm = 0; farm < farmCount; farm++) {
                int bit = 1 << farm; if ((mask & bit) != 0) continue;
                Farm f = farms.get(farm);
                // Bots cost nothing, so only human placement drives the result; the farm's bearing
                // is atan2(x, z) from the board center.
                float angular = team.bot ? 0f : RanchMath.angleDistance(bearing[team.id], (float) Math.atan2(f.x, f.z));
                float candidate = cost[mask] + angular * angular;
                // choice keeps the farm added last on the best path to each mask, which the
                // backtrack below follows.
                if (candidate < cost[mask | bit]) { cost[mask | bit] = candidate; choice[mask | bit] = farm; }
            }
        }
        // assignment maps each old owner id to its new team id; unused slots stay -1.
        int full = combinations - 1; int[] assignment = new int[10]; Arrays.fill(assignment, -1);
        // مالک قبلی هر مزرعه به بازیکن جدیدش نگاشت می‌شود
        for (int rank = farmCount - 1; rank >= 0; rank--) {
            int farm = choice[full]; Farm f = farms.get(farm);
            assignment[f.owner] = active.get(rank).id; f.owner = active.get(rank).id;
            full ^= 1 << farm;
        }
        // Units keep their per-team index (id % 100) but move to the new team number, e.g. 302
        // becomes 702 when old owner 3 maps to team 7.
        for (Unit u : units) { u.team = assignment[u.team]; u.id = u.team * 100 + u.id % 100; }
        // Rider ids are rewritten the same way so horses still point at their riders.
        for (Animal a : animals) if (a.rider >= 0) a.rider = assignment[a.rider / 100] * 100 + a.rider % 100;
    }

    public int lands(int team){int n=0;for(Farm f:farms) if(f.owner==team) n++;return n;}
    /**
     * Orders are refused after a winner exists, for missing, eliminated or departed teams, and
     * during a ban from killing an animal.
     */
    public boolean canOrder(int team){return winner==-1&&team>=0&&team<10&&teams[team]!=null&&!teams[team].eliminated&&!teams[team].left&&time>=teams[team].banUntil;}
    /**
     * Applies one player command to their own living unit: kind 0 move, 1 attack, 2 stance, 3
     * stop, 5 dismount, 6 leave roof; other kinds fail. Move targets must be finite, inside the
     * board and outside props; roof units jump down toward the goal, and attackers jump down when
     * the target is beyond RANGE or blocked.
     */
    public boolean order(int team,int id,int kind,int a,float x,float z){
        if(!canOrder(team)) return false; Unit u=unit(id); if(u==null||!u.alive()||u.team!=team) return false;
        if(kind==0){ if(!RanchMath.finite(x,z)||!RanchTerrain.contains(outline,x,z,-.008f)||staticInside(x,z,.006f)) return false; // حرکت
            u.mode=MOVE;u.goalX=x;u.goalZ=z;u.target=-1; if(u.roof>=0) descend(u,x,z); }
        else if(kind==1){ Unit target=unit(a); if(target==null||!target.alive()||target.team==team) return false; u.mode=ATTACK;u.target=a; // حمله
            if(u.roof>=0&&(RanchMath.dist(u.x,u.z,target.x,target.z)>RANGE||!clearShot(u,target))) descend(u,target.x,target.z);}
        else if(kind==2){ if(a<0||a>3) return false; if(u.mount>=0&&!dismount(u)) return false; u.stance=a; } // حالت بدن
        else if(kind==3){u.mode=IDLE;u.target=-1;u.path.clear();} // ایست
        else if(kind==5){ if(!dismount(u)) return false; }        // پیاده شو
        else if(kind==6){ if(!descend(u,u.x,u.z)) return false; } // از بام به زمین
        else return false;
        // Every accepted order drops cover and the old path and zeroes planAt, so move replans on
        // the next tick.
        u.cover=-1;u.planAt=0;u.path.clear(); return true;
    }
    /**
     * Marks the team as left and eliminated and kills its units with no killer, so nobody scores.
     */
    public void forfeit(int team){ if(team>=0&&team<10&&teams[team]!=null){teams[team].left=true;teams[team].eliminated=true; for(Unit u:units) if(u.team==team&&u.alive()) kill(u,-1);} }

    public Animal animal(int id){for(Animal a:animals) if(a.id==id) return a; return null;}
    /**
     * A ground point is free when inside the board outline with the given margin, out of props,
     * and clear of living animals except ignoreRider.
     */
    private boolean groundFree(float x,float z,float margin,int ignoreRider){
        if(!RanchTerrain.contains(outline,x,z,-margin)||staticInside(x,z,margin)) return false;
        for(Animal a:animals) if(a.id!=ignoreRider&&a.alive&&RanchMath.dist(x,z,a.x,a.z)<a.radius()+margin) return false;
        return true;
    }
    /** پیاده شدن: نزدیک‌ترین نقطهٔ آزاد روی سه حلقه دور سوار انتخاب می‌شود. */
    private boolean dismount(Unit u){
        if(u.mount<0) return true;
        Animal a=animal(u.mount);
        float[] rings={.041f,.065f,.090f};
        for(float ring:rings) for(int i=0;i<16;i++){
            float ang=u.angle+i*0.392699f;
            float nx=u.x+(float)Math.sin(ang)*ring, nz=u.z+(float)Math.cos(ang)*ring;
            if(groundFree(nx,nz,.010f,u.mount)){
                if(a!=null) a.rider=-1;
                // land = 1 starts the landing pose that blocks firing until it decays below 0.7 in
                // update.
                u.mount=-1;u.x=nx;u.z=nz;u.y=0;u.land=1;u.stance=STAND;
                u.path.clear(); u.planAt=0; return true;
            }
        }
        return false;
    }

    // ---- پایین پریدن از بام ----
    private boolean descend(Unit u,float tx,float tz){
        if(u.roof<0||u.descending) return false;
        Prop house=props.get(u.roof);
        // jump to the free ground point around the house nearest the objective
        float bestD=Float.POSITIVE_INFINITY,bx=0,bz=0;
        for(int i=0;i<16;i++){
            float ang=house.angle+i*0.392699f;
            float x=house.x+(float)Math.sin(ang)*.104f;
            float z=house.z+(float)Math.cos(ang)*.104f;
            if(!groundFree(x,z,.014f,-1)) continue;
            float d=RanchMath.dist(x,z,tx,tz); if(d<bestD){bestD=d;bx=x;bz=z;}
        }
        if(!Float.isFinite(bestD)) return false;
        u.dropX=u.x;u.dropZ=u.z;u.dropY=u.y;u.endX=bx;u.endZ=bz;u.fall=0;
        u.descending=true;u.roof=-1;u.stance=STAND;u.path.clear();u.planAt=0;
        return true;
    }
    /**
     * Animates the 0.9 s jump with smoothstep easing plus a sine arc peaking 0.058 above the
     * linear height, e.g. halfway t is 0.5 and y is half the roof height plus 0.058.
     */
    private void updateDescent(Unit u,float dt){
        u.fall=Math.min(1f,u.fall+dt/.900f);
        float t=u.fall*u.fall*(3-2*u.fall), arc=(float)Math.sin(u.fall*Math.PI)*.058f;
        u.x=u.dropX+(u.endX-u.dropX)*t; u.z=u.dropZ+(u.endZ-u.dropZ)*t;
        u.y=u.dropY*(1-t)+arc; u.angle=(float)Math.atan2(u.endX-u.dropX,u.endZ-u.dropZ); u.walk=0;
        // On landing the unit is grounded with a fresh land pose, and a CAPTURE-kind event with
        // team -1 is sent.
        if(u.fall>=1){u.y=0;u.descending=false;u.fall=0;u.land=1;event(CAPTURE,-1,u.x,0,u.z);}
    }

    /**
     * Mounted victims are aimed at head height, others at body height; both clearShot and bullet
     * aiming use this.
     */
    private float aimY(Unit victim){return victim.mount>=0?victim.headY():victim.bodyY();}
    /**
     * True when the straight line from the shooter's body to the target's aim point passes no prop
     * and no living animal other than the shooter's own mount; other units never block.
     */
    private boolean clearShot(Unit shooter, Unit target) {
        // هدفِ سوار از ناحیهٔ سر و هدفِ پیاده از ناحیهٔ تنه نشانه گرفته می‌شود
        float[] origin={shooter.x,shooter.bodyY(),shooter.z};
        float[] dir=RanchMath.direction(target.x-shooter.x,aimY(target)-shooter.bodyY(),target.z-shooter.z);
        float length=(float)Math.sqrt(Math.pow(target.x-shooter.x,2)+Math.pow(target.z-shooter.z,2)+Math.pow(aimY(target)-shooter.bodyY(),2));
        if(coverRay(origin,dir)<length-.001f) return false;
        // حیوان سوار خودش مانع نمی‌شود؛ حیوان دیگر اما راه تیر را می‌گیرد
        for(Animal a:animals) if(a.id!=shooter.mount&&a.alive&&animalRay(origin,dir,a)<length-.002f) return false; return true;
    }
    /**
     * Lets a team shoot a crow with a 3D ray. The origin must be within 12 scaled units
     * horizontally of the center and between 0.025 and 3.5 scaled units high, and the direction
     * must be roughly unit length. The nearest flying crow hit before any cover starts falling and
     * earns the team 5 points.
     */
    public boolean shootCrow(int team,float[] origin,float[] direction){
        if(!canOrder(team)||!RanchMath.finite(origin)||!RanchMath.finite(direction)||origin.length!=3||direction.length!=3||Math.hypot(origin[0],origin[2])*config.scale>12||origin[1]*config.scale<.025f||origin[1]*config.scale>3.5f)return false;
        double length = (float) Math.sqrt(direction[0]*direction[0]+direction[1]*direction[1]+direction[2]*direction[2]);
        // Rejects directions whose length falls outside 0.9 to 1.1, so the ray and its distances
        // keep roughly world scale.
        if(length<.9||length>1.1) return false;
        float[] dir=RanchMath.direction(direction[0],direction[1],direction[2]);
        float best=coverRay(origin,dir); Crow victim=null;
        for(Crow crow:crows) if(crow.state==0){ float d=RanchMath.sphere(origin,dir,crow.x,crow.y,crow.z,.019f); if(d<best){best=d;victim=crow;} }
        if(victim==null) return false;
        victim.state=1; victim.shooter=team; victim.tx=victim.x; victim.tz=victim.z;
        // A falling crow drifts toward the nearest unit if one is within 0.250, so its blast lands
        // on that unit.
        Unit near=nearest(victim.x,victim.z,-1,false); if(near!=null&&RanchMath.dist(victim.x,victim.z,near.x,near.z)<.250f){victim.tx=near.x;victim.tz=near.z;}
        teams[team].score+=5; event(CROW,team,victim.x,victim.y,victim.z); return true;
    }

    /**
     * Serials rise by one per event, so readers can skip ones already seen; the list is trimmed to
     * the newest 40.
     */
    private void event(int kind,int team,float x,float y,float z){Event e=new Event();e.serial=++eventSerial;e.kind=kind;e.team=team;e.x=x;e.y=y;e.z=z;events.add(e);while(events.size()>40)events.remove(0);}
    /**
     * Frees the mount and sets hp to 0 and the dead timer to 0; a valid killer from another team
     * gets 10 points, and self or team kills score nothing.
     */
    private void kill(Unit u,int killer){ if(!u.alive()) return; if(u.mount>=0){Animal a=animal(u.mount); if(a!=null) a.rider=-1; u.mount=-1;} u.hp=0;u.dead=0;u.walk=0;
        if(killer>=0&&killer<10&&teams[killer]!=null&&killer!=u.team) teams[killer].score+=10; event(DEFEAT,u.team,u.x,u.bodyY(),u.z);}    
    /**
     * A rider is dismounted if possible, otherwise dropped to the ground in place. The killing
     * team loses 15 points and is banned from orders for 3 s, extended but never shortened by
     * repeat kills.
     */
    private void killAnimal(Animal a,int killer){ if(!a.alive) return; if(a.rider>=0){Unit r=unit(a.rider); if(r!=null) { if(!dismount(r)){r.mount=-1;r.y=0;r.stance=STAND;r.land=1;} } a.rider=-1;} a.alive=false;a.death=0;a.walk=0;
        if(killer>=0&&killer<10&&teams[killer]!=null){teams[killer].score-=15;teams[killer].banUntil=Math.max(teams[killer].banUntil,time+3);} event(ANIMAL,killer,a.x,a.height()*.5f,a.z);}    
    /**
     * Kills every unit and animal within 0.115 horizontally and vertically of the blast center
     * that it can see past props. Animals do not shield, and units of the blaster's own team die
     * too but give no score.
     */
    public void blast(float x,float y,float z,int team){Blast b=new Blast();b.x=x;b.y=y;b.z=z;blasts.add(b);event(BOOM,team,x,y,z);
        for(Unit u:units) if(u.alive()&&RanchMath.dist(x,z,u.x,u.z)<.115f&&Math.abs(u.bodyY()-y)<.115f&&clear(x,y+.003f,z,u.x,u.bodyY(),u.z,false)) kill(u,team);
        for(Animal a:animals) if(a.alive&&RanchMath.dist(x,z,a.x,a.z)<.115f&&Math.abs(a.height()*.5f-y)<.115f&&clear(x,y+.003f,z,a.x,a.height()*.5f,a.z,false)) killAnimal(a,team);}    
    /**
     * With enemies false, the force is ignored and any living unit counts.
     */
    private Unit nearest(float x,float z,int force,boolean enemies){Unit best=null;float distance=Float.POSITIVE_INFINITY;for(Unit u:units)if(u.alive()&&(!enemies||u.team!=force)){float d=RanchMath.dist(x,z,u.x,u.z);if(d<distance){distance=d;best=u;}}return best;}
    /**
     * Spawns a crow above a randomly chosen unit, living or not, at height 0.22, with a lifetime
     * of 13 to 21 s; it does nothing once the quota is reached.
     */
    private void spawnCrow(){if(crowArrived>=crowQuota)return;Crow c=new Crow();c.id=crowArrived++;c.phase=random.nextFloat()*6.28f;c.life=13f+random.nextFloat()*8f;Unit target=units.isEmpty()?null:units.get(random.nextInt(units.size()));c.x=target==null?0:target.x;c.z=target==null?0:target.z;c.y=0.22f;crows.add(c);event(CROW,-1,c.x,c.y,c.z);}    

    /**
     * Advances the world by one frame, with dt clamped to 0..0.060 s. Visual timers run even after
     * the game ends, while simulation stops once winner is set. The per-tick order is animals,
     * crows, unit thinking and movement, separation, mount sync, bullets, capture, then
     * elimination and the win check.
     */
    public void update(float requested) {
        float dt=RanchMath.clamp(requested,0,.060f); time+=dt;
        // Dead units off roofs sink toward y 0 at 0.1 per second; land decays from 1 to 0 in 0.4
        // s.
        for(Unit u:units){u.flash=Math.max(0,u.flash-dt);u.land=Math.max(0,u.land-2.5f*dt); if(!u.alive()){u.dead+=dt; if(u.roof<0)u.y=Math.max(0,u.y-.1f*dt);}}
        for(Animal a:animals) if(!a.alive) a.death+=dt; for(Iterator<Blast>it=blasts.iterator();it.hasNext();){Blast b=it.next();b.age+=dt;if(b.age>1)it.remove();}
        if(winner!=-1) return;
        updateAnimals(dt); nextCrow-=dt; if(nextCrow<=0&&crowArrived<crowQuota){spawnCrow();nextCrow=12+random.nextFloat()*10;} updateCrows(dt);
        for(Iterator<Unit>it=units.iterator();it.hasNext();){Unit u=it.next();if(!u.alive())continue;
            u.fireClock=Math.max(0,u.fireClock-dt);u.think-=dt;
            Team team=teams[u.team];
            // Attackers whose target is gone fall back to idle, so the code below can pick the
            // nearest enemy.
            if(u.mode==ATTACK){Unit target=unit(u.target);if(target==null||!target.alive()){u.mode=IDLE;u.target=-1;u.cover=-1;}}
            // Jumping units only animate; they neither think, move nor fight this tick.
            if(u.descending){updateDescent(u,dt);continue;}
            if(team.bot&&u.think<=0&&canOrder(u.team)&&time>=config.botWarmup()){
                // Bots rethink every 1 to 4.5 s depending on difficulty, plus up to 1 s jitter.
                u.think=(config.difficulty==0?3.5f:config.difficulty==1?2:1)+random.nextFloat();
                int mates=0; for(Unit m:units) if(m.team==u.team&&m.alive()&&m.id<u.id) mates++;
                // On easy and medium only the first wanted units by id act early, e.g. 5 living on
                // easy gives ceil(1.7) = 2, so units with two or more lower-id mates wait until 90
                // s.
                int wanted=Math.max(1,(int)Math.ceil(living(u.team)*(config.difficulty==0?.34:config.difficulty==1?.67:1)));
                if(!((config.difficulty==0&&time<90&&mates>=wanted)||(config.difficulty==1&&time<45&&mates>=wanted))){
                Unit enemy=nearest(u.x,u.z,u.team,true);
                // With no enemy left, the bot heads for a free point on the nearest farm it does
                // not own, so capture can proceed.
                if(enemy==null){Farm farm=null;float d0=Float.POSITIVE_INFINITY;for(Farm f:farms)if(f.owner!=u.team&&RanchMath.dist(u.x,u.z,f.x,f.z)<d0){d0=RanchMath.dist(u.x,u.z,f.x,f.z);farm=f;}if(farm!=null){u.mode=MOVE;float[] p=freeFarmPoint(farm,.013f,false);u.goalX=p[0];u.goalZ=p[1]; if(u.roof>=0) descend(u,p[0],p[1]);}}
                else{u.mode=ATTACK;u.target=enemy.id; if(u.roof>=0&&(RanchMath.dist(u.x,u.z,enemy.x,enemy.z)>RANGE||!clearShot(u,enemy))) descend(u,enemy.x,enemy.z);}
                }
            }
            float startX=u.x,startZ=u.z;
            // Sitting or a recent landing keeps pose high, which both lowers hit spheres and stops
            // standing units from firing.
            u.pose=Math.max(u.land,u.stance==SIT?1:0); // نشسته یا تازه فرود آمده
            if(u.mode==MOVE&&u.roof<0){move(u,u.goalX,u.goalZ,dt);if(RanchMath.dist(u.x,u.z,u.goalX,u.goalZ)<.024f){u.mode=IDLE;u.path.clear();}}
            Unit enemy=u.mode==ATTACK?unit(u.target):(u.mode==IDLE?nearest(u.x,u.z,u.team,true):null);
            // Fighting needs a settled landing and, for bots, the warmup period; idle units engage
            // only enemies within RANGE, while attackers engage at any distance.
            if(!u.descending&&u.land<.7f&&(!team.bot||time>=config.botWarmup())&&enemy!=null&&enemy.alive()&&(u.mode==ATTACK||RanchMath.dist(u.x,u.z,enemy.x,enemy.z)<RANGE)) fight(u,enemy,dt);
            // walk is smoothed toward 1 when the unit moved faster than 0.003 per second, at rate
            // 10 per second.
            int moved=RanchMath.dist(startX,startZ,u.x,u.z)>.003f*dt?1:0; u.walk+=(moved-u.walk)*Math.min(1,10*dt);
        }
        separateUnits();
        // Horses are placed onto their riders after separation, so mounts always share their
        // rider's final position.
        for(Unit u:units) if(u.mount>=0&&u.alive()){Animal a=animal(u.mount);if(a!=null){a.x=u.x;a.z=u.z;a.angle=u.angle;a.walk=u.walk;a.mode=MOVE;}}
        updateBullets(dt); updateCapture(dt);
        // A team with no living units or no farms is eliminated and its units killed; standing
        // counts the rest.
        int standing=0;for(Team t:teams)if(t!=null){if(!t.eliminated&&(living(t.id)==0||lands(t.id)==0)){t.eliminated=true;for(Unit u:units)if(u.team==t.id&&u.alive())kill(u,-1);}if(!t.eliminated)standing++;}
        if(standing==0){winner=-2;bullets.clear();return;}
        // A surviving team that owns every farm wins, and in-flight bullets are discarded.
        for(Team t:teams)if(t!=null&&!t.eliminated&&lands(t.id)==farms.size()){winner=t.id;bullets.clear();return;}
    }
    /**
     * Turns to the enemy, then handles roof exit, cover search, cover use, advancing and firing in
     * that order. Each stage can move the unit and recompute the shot check, so firing uses the
     * latest position.
     */
    private void fight(Unit u,Unit enemy,float dt){float d=RanchMath.dist(u.x,u.z,enemy.x,enemy.z),angle=(float)Math.atan2(enemy.x-u.x,enemy.z-u.z);u.angle=angle;boolean shotClear=clearShot(u,enemy);
        if(u.roof>=0&&u.mode==ATTACK&&(d>RANGE||!shotClear)){descend(u,enemy.x,enemy.z);return;}
        // Ground attackers within 1.3 RANGE pick the nearest prop within 0.110 whose far side from
        // the enemy is open and still within RANGE of the enemy.
        if(u.mount<0&&u.roof<0&&u.cover<0&&u.mode==ATTACK&&d<RANGE*1.30f){float best=.110f;for(int i=0;i<props.size();i++){Prop p=props.get(i);float propDistance=RanchMath.dist(u.x,u.z,p.x,p.z);if(propDistance<best){float back=p.r+.016f,dx=p.x-enemy.x,dz=p.z-enemy.z,zm=Math.max(.001f,(float)Math.hypot(dx,dz));float qx=p.x+dx/zm*back,qz=p.z+dz/zm*back;if(!staticInside(qx,qz,.009f)&&RanchMath.dist(qx,qz,enemy.x,enemy.z)<RANGE){best=propDistance;u.cover=i;}}}}
        // Cover follows a 3 s cycle phased by unit id: for the first 0.85 s the unit hides
        // directly behind the prop in a crouched pose, then steps sideways by r + 0.022, with the
        // side set by id parity, to gain a shot. Cover is dropped beyond 1.5 RANGE or when the
        // spot is blocked.
        if(u.mount<0&&u.roof<0&&u.cover>=0&&u.cover<props.size()&&u.mode==ATTACK){Prop p=props.get(u.cover);float dx=p.x-enemy.x,dz=p.z-enemy.z,zm=Math.max(.001f,(float)Math.hypot(dx,dz));float clock=(time+u.id*.17f)%3f,side=u.id%2==0?1:-1,slip=clock<.85f?0:side*(p.r+.022f),back=p.r+.019f;float qx=p.x+dx/zm*back-dz/zm*slip,qz=p.z+dz/zm*back+dx/zm*slip;if(d>RANGE*1.50f||staticInside(qx,qz,.008f))u.cover=-1;else{if(clock<.85f&&u.stance<PRONE)u.pose=1;move(u,qx,qz,dt);u.angle=(float)Math.atan2(enemy.x-u.x,enemy.z-u.z);shotClear=clearShot(u,enemy);}}
        // Without cover, attackers advance to a fight point whenever they are beyond 0.9 RANGE or
        // lack a clear shot.
        if(u.roof<0&&u.cover<0&&u.mode==ATTACK&&(d>RANGE*.90f||!shotClear)){float[] p=fightPoint(u,enemy);move(u,p[0],p[1],dt);u.angle=(float)Math.atan2(enemy.x-u.x,enemy.z-u.z);d=RanchMath.dist(u.x,u.z,enemy.x,enemy.z);shotClear=clearShot(u,enemy);} 
        // Fires when in range, clear, reloaded, and either not crouched or sitting. Humans deal 34
        // damage with stance-based spread from 0.0024 standing to 0.0009 lying; bots use config
        // values. The next shot comes after a 0.80 s base or the bot cadence, plus up to 0.45 s.
        if(d<=RANGE&&shotClear&&u.fireClock<=0&&(u.pose<.9f||u.stance==SIT)){Bullet b=new Bullet();b.id=++bulletSerial;b.team=u.team;b.source=u.id;b.damage=teams[u.team].bot?config.botDamage():34;float muzzle=u.height*(u.stance>=PRONE?.400f:.140f);b.x=u.x+(float)Math.sin(u.angle)*muzzle;b.y=u.bodyY();b.z=u.z+(float)Math.cos(u.angle)*muzzle;float spread=teams[u.team].bot?config.botSpread():(u.stance>=PRONE?.0009f:u.stance==SIT?.0016f:.0024f);float[]ray=RanchMath.direction(enemy.x-b.x+(random.nextFloat()-.5f)*spread,aimY(enemy)-b.y+(random.nextFloat()-.5f)*spread,enemy.z-b.z+(random.nextFloat()-.5f)*spread);b.dx=ray[0];b.dy=ray[1];b.dz=ray[2];bullets.add(b);u.fireClock=(teams[u.team].bot?config.botCadence():.80f)+random.nextFloat()*.45f;u.flash=.12f;event(SHOT,u.team,b.x,b.y,b.z);}    }
    /**
     * Tries eight bearings around the enemy at 0.72 RANGE (about 0.194), offset from the unit's
     * current side, and keeps the reachable spot nearest the unit that has a clear line including
     * animals. Falls back to the enemy's own position.
     */
    private float[] fightPoint(Unit u,Unit enemy){float toward=(float)Math.atan2(u.x-enemy.x,u.z-enemy.z);float[]best={enemy.x,enemy.z};float[]angles={0,.65f,-.65f,1.30f,-1.30f,2.10f,-2.10f,3.14f};float score=Float.POSITIVE_INFINITY;for(float a:angles){float ang=toward+a;float x=enemy.x+(float)Math.sin(ang)*RANGE*.72f;float z=enemy.z+(float)Math.cos(ang)*RANGE*.72f;if(Math.hypot(x,z)>radius+.30f||staticInside(x,z,.010f)||!clear(x,u.bodyY(),z,enemy.x,aimY(enemy),enemy.z,true))continue;float d=RanchMath.dist(u.x,u.z,x,z);if(d<score){score=d;best=new float[]{x,z};}}return best;}
    /**
     * Follows a cached route, replanning at most every 0.80 to 1.16 s per unit once the route is
     * used up or the target has moved by over 0.025. A step into an animal turns into a sideways
     * step whose side follows id parity. The step is applied only if it stays out of props and
     * animals. Example: standing speed 0.060 times dt 0.05 moves at most 0.003.
     */
    private void move(Unit u,float tx,float tz,float dt){if(paths==null||u.roof>=0||u.descending)return;if(RanchMath.dist(u.x,u.z,tx,tz)<.008f)return;boolean mounted=u.mount>=0;RanchPath route=mounted?horsePaths:paths;if(time>=u.planAt&&(u.pathAt>=u.path.size()||RanchMath.dist(tx,tz,u.pathX,u.pathZ)>.025f)){u.path=route.route(u.x,u.z,tx,tz);u.pathAt=0;u.pathX=tx;u.pathZ=tz;u.planAt=time+.80f+(u.id%7)*.06f;}if(u.pathAt>=u.path.size())return;float[]node=u.path.get(u.pathAt);float dx=node[0]-u.x,dz=node[1]-u.z;float d=(float)Math.hypot(dx,dz);if(d<.004f){u.pathAt++;return;}float speed=mounted?.085f:u.stance==CRAWL?.024f:u.stance==PRONE?.018f:u.stance==SIT?.033f:.060f;float factor=1f;if(teams[u.team].bot)factor=config.difficulty==0?.75f:config.difficulty==1?.90f:1f;float step=Math.min(d,speed*dt*factor);float nx=u.x+dx/d*step,nz=u.z+dz/d*step,margin=mounted?.022f:.006f;for(Animal a:animals)if(a.alive&&a.id!=u.mount&&RanchMath.dist(nx,nz,a.x,a.z)<a.radius()+.008f){float side=u.id%2==0?1:-1;nx=u.x-dz/d*step*side;nz=u.z+dx/d*step*side;break;}if(!staticInside(nx,nz,margin)&&clearOfAnimals(u,nx,nz)){u.x=nx;u.z=nz;u.angle=(float)Math.atan2(dx,dz);}}
    /**
     * Ignores the unit's own mount so a rider never blocks itself.
     */
    private boolean clearOfAnimals(Unit u,float x,float z){for(Animal a:animals)if(a.alive&&a.id!=u.mount&&RanchMath.dist(x,z,a.x,a.z)<a.radius()+.006f)return false;return true;}
    // یگان‌ها را از هم جدا می‌کند (وگرنه درست روی هم رژه می‌روند)
    private void separateUnits() {
        for (int i = 0; i < units.size(); i++) {
            Unit a = units.get(i); if (!a.alive()) continue;
            for (int j = i + 1; j < units.size(); j++) {
                Unit b = units.get(j); if (!b.alive()) continue;
                if (a.descending || b.descending || Math.abs(a.y - b.y) > .035f) continue;
                float min = a.mount >= 0 || b.mount >= 0 ? .043f : .017f; // سوار فضای بیشتری می‌خواهد
                float dx = b.x - a.x, dz = b.z - a.z, d = (float) Math.hypot(dx, dz);
                if (d >= min) continue;
                // Coincident units get a fixed diagonal direction of length 0.001414 so the
                // division stays finite.
                if (d < .0001f) { d = .001414f; dx = dz = .001f; }
                float push = (min - d) * .5f, ux = dx / d * push, uz = dz / d * push;
                if (!staticInside(a.x - ux, a.z - uz, .007f)) { a.x -= ux; a.z -= uz; }
                if (!staticInside(b.x + ux, b.z + uz, .007f)) { b.x += ux; b.z += uz; }
            }
        }
    }
    // گلوله در خط راست می‌رود و به نزدیک‌ترین مانع، یگان یا حیوان برخورد می‌کند.
    private void updateBullets(float dt){float speed=.620f; for(Iterator<Bullet>it=bullets.iterator();it.hasNext();){Bullet b=it.next();b.age+=dt;float distance=speed*dt;float[]origin={b.x,b.y,b.z},ray={b.dx,b.dy,b.dz};float hitDistance=coverRay(origin,ray);Unit hit=null;Animal animal=null;for(Unit u:units)if(u.alive()&&u.id!=b.source&&u.team!=b.team){float d=unitRay(origin,ray,u);if(d<hitDistance){hitDistance=d;hit=u;}}
            for(Animal a:animals){Unit source=unit(b.source);if(source==null||a.id!=source.mount){float d=animalRay(origin,ray,a);if(d<hitDistance){hitDistance=d;hit=null;animal=a;}}}
            // hp is reset to 1 before kill so kill's alive check passes and scoring happens.
            if(hitDistance<=distance){if(hit!=null){hit.hp-=b.damage;if(hit.hp<=0){hit.hp=1;kill(hit,b.team);}}if(animal!=null)killAnimal(animal,b.team);it.remove();continue;}
            if(b.age>.650f){it.remove();continue;}
            b.x+=b.dx*distance;b.y+=b.dy*distance;b.z+=b.dz*distance;
        }}
    /**
     * A farm is captured after 3 s when exactly one non-eliminated foreign team has units on it
     * and none of the owner's. Any owner unit, a second invading team or a change of invader
     * resets the progress; success gives 50 points.
     */
    private void updateCapture(float dt){for(Farm farm:farms){boolean sitterHere=false,otherHere=false;int invader=-1;for(Unit u:units)if(u.alive()&&!u.descending&&farm.contains(u.x,u.z,0)){if(u.team==farm.owner)sitterHere=true;else if(invader<0)invader=u.team;else if(invader!=u.team)otherHere=true;} if(sitterHere||otherHere||invader<0||teams[invader].eliminated){farm.captor=-1;farm.progress=0;continue;} if(farm.captor!=invader){farm.captor=invader;farm.progress=0;} farm.progress+=dt;if(farm.progress>=3){farm.owner=invader;farm.progress=0;farm.captor=-1;teams[invader].score+=50;event(CAPTURE,invader,farm.x,.015f,farm.z);}}}
    /**
     * Free animals pick a new goal when their clock runs out, idling 60% of the time. They walk at
     * 0.012 for hens and roosters, 0.009 otherwise, within their home farm; any blocked step
     * zeroes the clock so a new goal is chosen next tick.
     */
    private void updateAnimals(float dt){for(Animal a:animals){if(!a.alive||a.rider>=0)continue;a.phase+=dt;a.clock-=dt;Farm farm=farms.get(a.home);if(a.clock<=0){a.mode=random.nextFloat()<.60f?IDLE:MOVE;a.clock=a.mode==IDLE?2+random.nextFloat()*4:2+random.nextFloat()*3;float[]p=freeFarmPoint(farm,a.radius()+.006f,true);a.goalX=p[0];a.goalZ=p[1];}float px=a.x,pz=a.z;if(a.mode==MOVE){float dx=a.goalX-a.x,dz=a.goalZ-a.z,d=(float)Math.hypot(dx,dz);if(d>.005f){float s=Math.min(d,(a.type>=HEN?.012f:.009f)*dt),nx=a.x+dx/d*s,nz=a.z+dz/d*s;if(farm.contains(nx,nz,-a.radius()-.008f)&&!staticInside(nx,nz,a.radius()+.003f)){boolean ok=true;for(Animal b:animals)if(b!=a&&b.alive&&RanchMath.dist(nx,nz,b.x,b.z)<a.radius()+b.radius())ok=false;if(ok){a.x=nx;a.z=nz;a.angle=(float)Math.atan2(dx,dz);}else a.clock=0;} else a.clock=0;} else a.clock=0;}a.walk+=((RanchMath.dist(px,pz,a.x,a.z)>.002f*dt?1:0)-a.walk)*Math.min(1,5*dt);}}
    /**
     * Falling crows accelerate downward at 0.5 and drift toward their target point. They explode
     * just above the tallest prop, unit head or animal beneath, which credits the shooter's team.
     * Flying crows circle the nearest unit on a 0.100 by 0.090 ellipse, veer away in their last 2
     * s and vanish at end of life.
     */
    private void updateCrows(float dt){for(Iterator<Crow>it=crows.iterator();it.hasNext();){Crow c=it.next();c.age+=dt;if(c.state!=0){c.vy+=.500f*dt;c.y-=c.vy*dt;c.x+=(c.tx-c.x)*Math.min(1,3*dt);c.z+=(c.tz-c.z)*Math.min(1,3*dt);c.angle+=6*dt;float ceiling=0;for(Prop p:props)if(p.inside(c.x,c.z,0))ceiling=Math.max(ceiling,p.h*(p.type==TREE?.680f:1));for(Unit u:units)if(u.alive()&&RanchMath.dist(c.x,c.z,u.x,u.z)<.016f)ceiling=Math.max(ceiling,u.headY());for(Animal a:animals)if(a.alive&&RanchMath.dist(c.x,c.z,a.x,a.z)<a.radius())ceiling=Math.max(ceiling,a.height());if(c.y<=ceiling+.007f){blast(c.x,ceiling+.008f,c.z,c.shooter);it.remove();}continue;}if(c.age>c.life){it.remove();continue;}Unit u=nearest(c.x,c.z,-1,false);float gx=u==null?0:u.x,gz=u==null?0:u.z;c.phase+=.80f*dt;gx+=(float)Math.cos(c.phase)*.100f;gz+=(float)Math.sin(c.phase)*.090f;if(c.age>c.life-2){gx+=.500f;gz+=.500f;} float nx=c.x+(gx-c.x)*dt*1.5f,nz=c.z+(gz-c.z)*dt*1.5f;c.angle=(float)Math.atan2(nx-c.x,nz-c.z);c.x=nx;c.z=nz;c.y=.210f+(float)Math.sin(c.phase*2)*.025f;}}

    /**
     * score can go negative through animal kills; banUntil is a world time before which canOrder
     * refuses this team.
     */
    public static final class Team { public int id; public String name; public boolean bot; public int score; public boolean eliminated, left; public float banUntil; public Team(int id, String name, boolean bot){this.id=id;this.name=name;this.bot=bot;}}
    /**
     * local converts world coordinates into the farm frame rotated by angle, and point is its
     * inverse, so point(0, 0) is the farm center.
     */
    public static final class Farm { public int id, owner, captor=-1, house=-1; public float x, z, angle, progress, bound; public float[] outline={-FARM_W/2,-FARM_D/2,FARM_W/2,-FARM_D/2,FARM_W/2,FARM_D/2,-FARM_W/2,FARM_D/2}; public boolean contains(float px,float pz,float r){float[]p=local(px,pz);return RanchTerrain.contains(outline,p[0],p[1],r);} public float[] local(float px,float pz){float c=(float)Math.cos(angle),s=(float)Math.sin(angle),dx=px-x,dz=pz-z;return new float[]{c*dx-s*dz,s*dx+c*dz};} public float[] point(float a,float w){float c=(float)Math.cos(angle),s=(float)Math.sin(angle);return new float[]{x+c*a+s*w,z-s*a+c*w};} }
    /**
     * Houses collide as a rotated 0.106 by 0.086 box; trees and barrels as circles. Trees block
     * rays only up to 68% of their height.
     */
    public static final class Prop { public int type, variant; public float x, z, h, r, angle; public boolean inside(float px,float pz,float margin){if(type!=HOUSE)return RanchMath.dist(px,pz,x,z)<r+margin;float c=(float)Math.cos(angle),s=(float)Math.sin(angle),lx=px-x,lz=pz-z;return Math.abs(c*lx-s*lz)<.053f+margin&&Math.abs(s*lx+c*lz)<.043f+margin;} public float ray(float[]o,float[]d){return type==HOUSE?RanchMath.box(o,d,x,z,angle,.053f,.043f,h):RanchMath.cylinder(o,d,x,z,r,type==TREE?h*.68f:h);} }
    /**
     * hp 100 takes three 34-damage hits; bodyY and headY drop for mounted, lying or crouched
     * units, e.g. height 0.045 standing puts the body at 0.0279.
     */
    public static final class Unit { public int id, team, stance, mode, style, target=-1, mount=-1, roof=-1, hp=100; int cover=-1, pathAt; public boolean descending; public float fall; float dropX,dropY,dropZ,endX,endZ; public float x,y,z,goalX,goalZ,angle,flash,dead=-1,height,walk,pose,land; float fireClock,think; ArrayList<float[]>path=new ArrayList<>(); float pathX,pathZ,planAt; public boolean alive(){return hp>0;} /** ارتفاع تنه بسته به سواری و حالت بدن */ public float bodyY(){return y+height*(mount>=0?.40f:stance>=PRONE?.170f:stance==SIT||pose>.2f?.40f:.620f);} public float headY(){return y+height*(mount>=0?.66f:stance>=PRONE?.25f:stance==SIT||pose>.2f?.600f:.870f);} }
    public static final class Animal { public int id, type, home, mode, rider=-1; public float x, z, angle, phase, clock, goalX, goalZ, walk; public float death=-1; public boolean alive=true;
        /**
         * Tables are indexed by type 0..4, so type must stay within COW..ROOSTER.
         */
        public float height(){return new float[]{.036f,.024f,.049f,.010f,.013f}[type];} public float radius(){return new float[]{.016f,.012f,.016f,.0055f,.0065f}[type];} }
    /**
     * state 0 is flying and 1 is falling after a hit; tx and tz are the drift target while
     * falling.
     */
    public static final class Crow { public int id,state,shooter=-1; public float x,y,z,vy,tx,tz,angle,phase,life,age; }
    public static final class Bullet { public int id,team,source,damage=34;public float x,y,z,dx,dy,dz,age; }
    /**
     * Removed by update once age exceeds 1 s.
     */
    public static final class Blast { public float x,y,z,age; }
    public static final class Event { public int serial,kind,team; public float x,y,z; }
}
