/*
 * Draws a RanchWorld snapshot under a parent matrix, using GPU meshes that create() loads once
 * from assets. These cover four cowboy styles (each in a full and a low-detail version), the named
 * farm assets, and primitive ring, disc, box and sphere shapes. Each draw() rebuilds the terrain
 * meshes when the world seed changes. It then draws, in order: the soil, the farms with flags and
 * capture rings, the props, animals, units, crows and bullets, and last the blast puffs. The
 * base() helper overwrites the shared modelMatrix, so each draw must use it before the next base()
 * call. The shared RanchPose likewise has to be filled just before the draw that reads
 * pose.packed. All of this issues GLES20 calls, so it must run with the GL context current.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class RanchScene {
    private final RanchGl gl;
    /**
     * All four per-style arrays are indexed by a unit's style, 0 to 3.
     */
    private final CowboyModel[] models = new CowboyModel[4];
    private final CowboyModel[] lod = new CowboyModel[4];
    private final RanchGl.Mesh[] cowboyMesh = new RanchGl.Mesh[4];
    private final RanchGl.Mesh[] cowboyLod = new RanchGl.Mesh[4];
    /**
     * Models are kept after upload because pose.animal and pose.bird read them, while meshes holds
     * the drawable for the same name.
     */
    private final Map<String, RanchModel> assets = new HashMap<String, RanchModel>();
    private final Map<String, RanchGl.Mesh> meshes = new HashMap<String, RanchGl.Mesh>();
    private RanchGl.Mesh soil, shadow, ring, box, dot;
    private final RanchPose pose = new RanchPose();
    private final float[] modelMatrix = new float[16], partMatrix = new float[16];
    private final float[] actor = new float[16];
    /**
     * Smoothed x,z per entity, keyed by unit id, or by animal id plus 10000 so the two kinds don't
     * collide while unit ids stay below 10000.
     */
    private final Map<Integer,float[]> visual = new HashMap<Integer,float[]>();
    /**
     * Both fields start at sentinels, so the first draw rebuilds the terrain unless the seed
     * happens to equal Long.MIN_VALUE.
     */
    private float lastWorldTime = -1f; private long terrainSeed = Long.MIN_VALUE;
    private final Map<Integer,RanchGl.Mesh> plots = new HashMap<Integer,RanchGl.Mesh>(), edges = new HashMap<Integer,RanchGl.Mesh>();

    RanchScene(RanchGl gl) { this.gl = gl; }
    void create(Context c) throws IOException {
        for (int i = 0; i < 4; i++) {
            try (InputStream in = c.getAssets().open("cowboys/" + i + ".cwb")) { models[i] = new CowboyModel(in); }
            cowboyMesh[i] = new RanchGl.Mesh(RanchModel.pack(models[i].vertices), true);
            try (InputStream in = c.getAssets().open("cowboys/lod" + i + ".cwb")) { lod[i] = new CowboyModel(in); }
            cowboyLod[i] = new RanchGl.Mesh(RanchModel.pack(lod[i].vertices), true);
            // Clears the first NODES per-node vertex arrays of both models once their meshes
            // exist; the models themselves stay for scale and pose data.
            for (int j = 0; j < CowboyModel.NODES; j++) { models[i].vertices[j] = null; lod[i].vertices[j] = null; }
        }
        String[] assetNames = {"cow","sheep","horse","hen","rooster","tree0","tree1","tree2","house0","house1","house2","barrel","grass","crow"};
        for (String name : assetNames) {
            RanchModel m;
            try (InputStream in = c.getAssets().open("ranch/" + name + ".rwg")) { m = new RanchModel(in); }
            assets.put(name, m);
            meshes.put(name, new RanchGl.Mesh(m.packed(), true));
            for (int f = 0; f < m.count; f++) m.data[f] = null;
        }
        float[] grass = Geometry.disc(false);
        // Each disc vertex is 11 floats; this overwrites floats 6 to 10 of every vertex with fixed
        // values. This soil mesh is deleted and replaced on the first draw whose seed differs from
        // the sentinel.
        for (int f = 0; f < grass.length; f += 11) { grass[f+6]=.42f; grass[f+7]=.37f; grass[f+8]=.28f; grass[f+9]=1f; grass[f+10]=43f; }
        soil = new RanchGl.Mesh(grass, false);
        shadow = new RanchGl.Mesh(Geometry.disc(false), false);
        ring = new RanchGl.Mesh(Geometry.disc(true), false);
        box = new RanchGl.Mesh(Geometry.merged(new Geometry.Part[]{new Geometry.Part(Geometry.Part.BOX,0,0,0,1,1,1,0,0,1,0,0xffffff,1)},2,3), false);
        dot = new RanchGl.Mesh(Geometry.merged(new Geometry.Part[]{new Geometry.Part(Geometry.Part.SPHERE,0,0,0,1,1,1,0,0,1,0,0xffd289,1)},7,10), false);
    }

    /**
     * Translate, then rotate, then scale: the object is scaled first, then turned by angle
     * (radians, converted to degrees) about Y, then placed at x,y,z in the parent frame.
     */
    private void base(float[] parent, float x, float y, float z, float angle, float scale) {
        System.arraycopy(parent, 0, modelMatrix, 0, 16);
        Matrix.translateM(modelMatrix, 0, x, y, z); Matrix.rotateM(modelMatrix, 0, (float) Math.toDegrees(angle), 0, 1, 0);
        Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
    }
    /**
     * The disc sits just above the ground, at y .0009. Depth writes are off so overlapping
     * translucent shadows don't hide one another, and they are restored afterwards for opaque
     * drawing.
     */
    private void shadow(float[] parent, float x, float z, float xs, float zs, float alpha) {
        base(parent, x, .0009f, z, 0, 1); Matrix.scaleM(modelMatrix, 0, xs, 1, zs);
        GLES20.glDepthMask(false); gl.draw(shadow, modelMatrix, null, -1, alpha, true); GLES20.glDepthMask(true);
    }
    void marker(float[] parent, int color) { base(parent, 0, .002f, 0, 0, .035f); gl.draw(ring, modelMatrix, null, color, 1, true, true); }

    void draw(RanchWorld world, float[] parent, float[] eye, int selected, float elapsed, float delta) {
        // World time going backwards marks a new snapshot timeline, so the old smoothed positions
        // are dropped rather than glided from.
        if (world.time < lastWorldTime) visual.clear(); lastWorldTime = world.time;
        // Animations lead world time by the time since the snapshot arrived, capped at 0.15 s so a
        // long stall can't overshoot.
        float rt = world.time + Math.min(.15f, elapsed);
        // On a seed change, the old vertex buffers are deleted before the maps are cleared, so no
        // buffer id is lost. Each farm plot gets its own seed: seed 5 with farm id 2 gives 5 +
        // 2*711 = 1427.
        if (terrainSeed != world.config.seed) {
            for (RanchGl.Mesh m : plots.values()) GLES20.glDeleteBuffers(1, new int[]{m.id},0);
            for (RanchGl.Mesh m : edges.values()) GLES20.glDeleteBuffers(1, new int[]{m.id},0);
            if (soil != null) GLES20.glDeleteBuffers(1, new int[]{soil.id},0); plots.clear(); edges.clear();
            soil = new RanchGl.Mesh(RanchGround.mesh(world.outline,false,world.config.seed), false);
            for (RanchWorld.Farm f : world.farms) { plots.put(f.id, new RanchGl.Mesh(RanchGround.mesh(f.outline,true,world.config.seed+f.id*711),false)); edges.put(f.id, new RanchGl.Mesh(RanchGround.border(f.outline), false)); }
            terrainSeed = world.config.seed; visual.clear();
        }
        // The small y offsets stack soil (-.0005) under plots (.0002), shadows (.0009), and rings
        // (.002–.003), so surfaces that share a plane don't fight in the depth buffer.
        base(parent,0,-.0005f,0,0,1); gl.draw(soil, modelMatrix, null,-1,1,false);
        for (RanchWorld.Farm f : world.farms) {
            base(parent,f.x,.0002f,f.z,f.angle,1); gl.draw(plots.get(f.id), modelMatrix, null,-1,1,false);
            gl.draw(edges.get(f.id), modelMatrix, null, f.owner, .9f, true, true);
            // The flagpole stands at 86% of the way to the farm's first outline vertex; f.point
            // turns that local point into an x,z pair.
            float[] p = f.point(f.outline[0]*.86f,f.outline[1]*.86f); base(parent,p[0],.017f,p[1],f.angle,1);
            // The pole is scaled on a copy, so the flag keeps drawing from the unscaled
            // modelMatrix.
            System.arraycopy(modelMatrix,0,partMatrix,0,16); Matrix.scaleM(partMatrix,0,.0007f,.017f,.0007f); gl.draw(box,partMatrix,null,-1,1,false);
            // The flag sways ±5 degrees, with its phase shifted by the farm id so flags don't move
            // in step, and it is tinted with the owner colour.
            Matrix.translateM(modelMatrix,0,.005f,.012f,0); Matrix.rotateM(modelMatrix,0,(float)Math.sin(rt*3+f.id)*5,0,1,0); Matrix.scaleM(modelMatrix,0,.005f,.0037f,.0003f); gl.draw(box,modelMatrix,null,f.owner,1,false,true);
            // The capture ring grows with progress: from radius .023 at progress 0 to .028 at
            // progress 1.
            if (f.captor >= 0) { base(parent,f.x,.003f,f.z,0,.023f+f.progress*.005f); gl.draw(ring,modelMatrix,null,f.captor,1,true,true); }
        }
        for (RanchWorld.Prop p : world.props) {
            // Trees get a fixed shadow width of .034; other props use 1.2 times their radius on
            // both axes.
            shadow(parent,p.x,p.z,p.type==RanchWorld.TREE?.034f:p.r*1.2f,p.r*1.2f,.65f);
            // Any prop that is neither tree nor barrel is drawn as a house of its variant.
            String key = p.type==RanchWorld.TREE?"tree"+p.variant:p.type==RanchWorld.BARREL?"barrel":"house"+p.variant;
            // Trees scale by p.h/.16, so a tree with h .08 draws at half size.
            base(parent,p.x,0,p.z,p.angle,p.type==RanchWorld.TREE?p.h/.16f:1); gl.draw(meshes.get(key), modelMatrix,null,-1,1,false);
        }
        String[] names = {"cow","sheep","horse","hen","rooster"};
        for (RanchWorld.Animal a : world.animals) {
            // Dead animals stay on screen until death passes 4, then are skipped.
            if (!a.alive && a.death > 4) continue; float[] v = smooth(a.id+10000,a.x,a.z,delta);
            // pose.animal fills the shared pose.packed for this model, so it must come right
            // before this animal's draw.
            shadow(parent,v[0],v[1],a.radius(),a.radius()*1.3f,.65f); RanchModel m=assets.get(names[a.type]); pose.animal(m,a,rt); base(parent,v[0],0,v[1],a.angle,1);
            // A dead animal is lifted by 18% of its height and tips over about Z, reaching 78
            // degrees once death reaches 1/3.
            if (!a.alive) { Matrix.translateM(modelMatrix,0,0,a.height()*.18f,0); Matrix.rotateM(modelMatrix,0,Math.min(1,a.death*3)*78,0,0,1); }
            // Alpha min(1, 4 - death) keeps a body opaque until death 3, then fades it to zero at
            // 4.
            gl.draw(meshes.get(names[a.type]), modelMatrix,pose.packed,-1,a.alive?1:Math.min(1,4-a.death),false);
        }
        for (RanchWorld.Unit u : world.units) {
            if (!u.alive() && u.dead > 4) continue; float[] v=smooth(u.id,u.x,u.z,delta);
            // distant cowboys use the low-detail model
            boolean far=(float)Math.sqrt((eye[0]-v[0])*(eye[0]-v[0])+eye[1]*eye[1]+(eye[2]-v[1])*(eye[2]-v[1]))*world.config.scale>.6f;
            // The scale maps the model to the unit's height relative to that style's reference
            // height, and pose.cowboy returns a vertical offset in model units, scaled here.
            CowboyModel cm=far?lod[u.style]:models[u.style]; float scale=cm.scale*u.height/CowboyModel.height(u.style); float y=pose.cowboy(cm,u,rt);
            shadow(parent,v[0],v[1],u.height*.2f,u.height*.22f,.85f); base(parent,v[0],u.y+y*scale,v[1],u.angle,1);
            // A prone unit is shifted back by 45% of its height and turned 90 degrees about X to
            // lie flat.
            if (u.stance>=RanchWorld.PRONE && u.alive()) { Matrix.translateM(modelMatrix,0,0,0,-u.height*.45f); Matrix.rotateM(modelMatrix,0,90,1,0,0); }
            // A dead unit topples about Z, reaching 88 degrees at dead 0.5, and fades between dead
            // 3 and 4.
            if (!u.alive()) { Matrix.rotateM(modelMatrix,0,Math.min(1,u.dead*2)*88,0,0,1); }
            Matrix.scaleM(modelMatrix,0,scale,scale,scale); gl.draw(far?cowboyLod[u.style]:cowboyMesh[u.style],modelMatrix,pose.packed,u.team,u.alive()?1:Math.min(1,4-u.dead),false);
            // The selection ring sits just above the unit's y when it is on a roof (roof >= 0),
            // otherwise near the ground.
            if (u.id==selected && u.alive()) { base(parent,v[0],u.roof>=0?u.y+.002f:.003f,v[1],0,u.height*.3f); gl.draw(ring,modelMatrix,null,u.team,1,true,true); }
            // The muzzle flash sits 26% of the unit's height ahead along its facing, at body
            // height; its alpha is flash/.12, so a flash of .06 draws at .5.
            if (u.flash>0) { base(parent,v[0]+(float)Math.sin(u.angle)*u.height*.26f,u.bodyY(),v[1]+(float)Math.cos(u.angle)*u.height*.26f,0,.0035f); gl.draw(dot,modelMatrix,null,-1,u.flash/.12f,true); }
        }
        RanchModel crow=assets.get("crow");
        for (RanchWorld.Crow c : world.crows) {
            // A crow in state 1 spins about Z at 460 degrees per unit of age.
            pose.bird(crow,c.age,c.state==1); base(parent,c.x,c.y,c.z,c.angle,1); if(c.state==1)Matrix.rotateM(modelMatrix,0,c.age*460,0,0,1);
            gl.draw(meshes.get("crow"),modelMatrix,pose.packed,-1,1,false);
        }
        for (RanchWorld.Bullet b : world.bullets) { base(parent,b.x,b.y,b.z,0,.001f); Matrix.scaleM(modelMatrix,0,1,1,2); gl.draw(dot,modelMatrix,null,-1,1,true); }
        // Depth writes are off for the translucent puffs so they blend instead of cutting into
        // each other.
        GLES20.glDepthMask(false);
        for (RanchWorld.Blast b : world.blasts) {
            // Each blast draws 7 puffs spread about 2.399 rad apart; they drift outward by
            // .045·age, rise by .03·age, and fade as (1-age)·.85. At age .5 the base radius is
            // .028; the first puff is 1.2 times that (.0336) and the rest .6 times (.0168).
            for (int i=0;i<7;i++) { float a=i*2.399f,r=(b.age*.04f+.008f)*(i==0?1.2f:.6f); base(parent,b.x+(float)Math.cos(a)*b.age*.045f,b.y+b.age*.03f,b.z+(float)Math.sin(a)*b.age*.045f,0,r); gl.draw(dot,modelMatrix,null,-1,(1-b.age)*.85f,true); }
        }
        GLES20.glDepthMask(true);
    }

    /**
     * Moves the stored position toward x,z by min(1, dt*16) of the gap, which is .27 per frame at
     * dt 1/60. Jumps over .10 snap at once, and new ids start at the target. The returned array is
     * the stored one and changes on the next call.
     */
    private float[] smooth(int id, float x, float z, float dt) {
        float[] v=visual.get(id); if(v==null){v=new float[]{x,z}; visual.put(id,v);} float taper=Math.min(1,dt*16); if(RanchMath.dist(v[0],v[1],x,z)>.10f)taper=1; v[0]+=(x-v[0])*taper; v[1]+=(z-v[1])*taper; return v;
    }

}
