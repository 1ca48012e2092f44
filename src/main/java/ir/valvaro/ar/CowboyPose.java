/*
 * Builds a procedural pose for a CowboyModel. Each update starts every node's Euler angles, in
 * degrees, from the rest values and overwrites chosen joints with sine-driven gait, lean, crouch,
 * strafe, bob, aim and alert terms. It then turns each node into a 4x4 column-major matrix. Nodes
 * are visited in index order, and each local transform is multiplied onto its parent's matrix from
 * the same pass, which needs parents to come before children. matrices, angles and crouch are
 * overwritten on each call, and local is scratch space reused by every call.
 */
package ir.valvaro.ar;

public final class CowboyPose {
    public final float[][] matrices=new float[CowboyModel.NODES][16],angles=new float[CowboyModel.NODES][3];
    private final float[] local=new float[16]; public float crouch;

    /**
     * Same as the full update with alert 0, so no alert tremor is added.
     */
    public void update(CowboyModel model,float time,float step,float lean,float crouching,float strafe,float turn,float bob,float aim,float ease){update(model,time,step,lean,crouching,strafe,turn,bob,aim,ease,0);}
    public void update(CowboyModel model,float time,float step,float lean,float crouching,float strafe,float turn,float bob,float aim,float ease,float alert){
        for(int n=0;n<angles.length;n++)System.arraycopy(model.rest[n],0,angles[n],0,3);
        // Both phases are shifted by style, so models of different styles swing out of step.
        float walk=(float)Math.sin(time*10.5f+model.style*.8f),hip=(float)Math.sin(time*2.2f+model.style);
        crouch=.155f*crouching;
        angles[1][0]=16f*lean+crouching*24f;angles[1][2]=walk*step*3f+36f*ease;angles[2][0]=-crouching*14f-turn*strafe*.14f;
        angles[2][1]=(float)Math.sin(time*.9f+model.style)*5f*(1f-strafe);angles[2][2]=-ease*18f;
        // side -1 drives nodes 6,7,12-14 and 4; side 1 drives nodes 9,10,15-17 and 5
        for(int side=-1;side<=1;side+=2){float gait=walk*side;
            angles[side<0?6:9][0]=-gait*step*29f-58f*lean;angles[side<0?6:9][2]=(13f*lean+9f)*side;
            angles[side<0?7:10][0]=-13f-35f*lean-Math.max(0,gait)*step*18f;
            angles[side<0?12:15][0]=gait*step*30f-65f*lean-56f*crouching;
            angles[side<0?13:16][0]=Math.max(0,-gait)*step*52f+6f+102f*lean+99f*crouching;
            angles[side<0?14:17][0]=-6f-37f*lean-43f*crouching;
            angles[side<0?4:5][2]=side*((float)Math.sin(time*4.7f+model.style)*1.6f+(float)Math.sin(time*7.1f)*step*2f+8f*bob+Math.min(1f,alert)*(float)Math.sin(time*19f)*3f);
            angles[side<0?4:5][0]=1.5f*hip+5f*lean;}
        float side=bob*13f;
        // strafe, clamped to 0..1 by mix, blends nodes 9 and 10 from the gait angles toward a
        // fixed pose; strafe 0.5 lands halfway.
        angles[9][0]=mix(angles[9][0],-65f-.65f*turn-side,strafe);
        angles[10][0]=mix(angles[10][0],-25f-.35f*turn-side*.2f,strafe);angles[9][2]=mix(angles[9][2],3f,strafe);
        angles[19][0]=3f*hip+8f*(walk*step)+22f*lean;angles[3][0]=1.1f*hip+3f*bob+Math.min(1f,alert)*Math.abs((float)Math.sin(time*21f))*13f;
        angles[21][0]=-4f*lean+2f*bob;angles[21][2]=walk*step*.8f;
        // Aim comes after gait and strafe, so it overwrites those angles. s reaches full strength
        // at aim 0.5, e.g. aim 0.25 gives s 0.5 and a node 9 Z angle of 24 degrees.
        if(aim>0){float s=Math.min(1f,aim/.50f);angles[6][2]=-36f*s;angles[9][2]=48f*s;angles[9][0]=22f*s;angles[10][0]=-24f*s;angles[12][0]=-23f*s;angles[13][0]=45f*s;angles[15][0]=12f*s;angles[16][0]=24f*s;}
        // Only the root's pivot height moves: it bobs with hip and walk and drops by crouch.
        for(int n=0;n<matrices.length;n++){float y=model.pivot[n][1];if(n==0)y+=.002f*hip+Math.abs(walk)*step*.009f-crouch;
            transform(local,model.pivot[n][0],y,model.pivot[n][2],angles[n][0],angles[n][1],angles[n][2]);
            // node 20 has its Y axis squashed periodically
            if(n==20){float flash=Math.max(.025f,1f-Math.abs(((time+model.style*.57f)%4.1f)-.15f)/.13f);for(int c=4;c<8;c++)local[c]*=flash;}
            // A root copies local directly; every other node stores parent matrix times local.
            if(model.parents[n]<0)System.arraycopy(local,0,matrices[n],0,16);else multiply(matrices[n],matrices[model.parents[n]],local);
        }
    }

    /**
     * Linear blend with t clamped to 0..1, e.g. mix(10,20,1.5) returns 20.
     */
    private static float mix(float a,float b,float t){return a+(b-a)*Math.max(0,Math.min(1,t));} 
    /**
     * Writes a column-major matrix that rotates by Rz·Ry·Rx, so the X rotation applies first, and
     * translates to x,y,z. Angles are in degrees.
     */
    public static void transform(float[] m,float x,float y,float z,float xDeg,float yDeg,float zDeg){
        double xr=Math.toRadians(xDeg),yr=Math.toRadians(yDeg),zr=Math.toRadians(zDeg);
        float sx=(float)Math.sin(xr),cx=(float)Math.cos(xr),sy=(float)Math.sin(yr),cy=(float)Math.cos(yr),sz=(float)Math.sin(zr),cz=(float)Math.cos(zr);
        m[0]=cz*cy;m[1]=sz*cy;m[2]=-sy;m[3]=0;m[4]=cz*sy*sx-sz*cx;m[5]=sz*sy*sx+cz*cx;m[6]=cy*sx;m[7]=0;
        m[8]=cz*sy*cx+sz*sx;m[9]=sz*sy*cx-cz*sx;m[10]=cy*cx;m[11]=0;m[12]=x;m[13]=y;m[14]=z;m[15]=1;
    }
    /**
     * Column-major product out = left × right. out must be a different array from left and right,
     * because entries are written while the inputs are still being read.
     */
    public static void multiply(float[] out,float[] left,float[] right){for(int r=0;r<4;r++)for(int c=0;c<4;c++)out[r*4+c]=left[c]*right[r*4]+left[c+4]*right[r*4+1]+left[c+8]*right[r*4+2]+left[c+12]*right[r*4+3];}
}
