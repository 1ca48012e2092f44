/*
 * Reads a big-endian binary character archive of exactly 22 nodes, throwing IOException when a
 * header, hierarchy, count or vertex check fails or the stream ends early. Each node stores its
 * parent, pivot, rest angles and a vertex array, from which an axis-aligned box is computed.
 * CowboyPose takes parents, pivot and rest from here to animate the nodes.
 */
package ir.valvaro.ar;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class CowboyModel {
    public static final int NODES=22;
    public final int[] parents=new int[NODES];
    public final float[][] pivot=new float[NODES][3];
    public final float[][] rest=new float[NODES][3];
    public final float[][] vertices=new float[NODES][];
    public final float[][] bounds=new float[NODES][6];
    public final float scale; public final int style;
    public CowboyModel(InputStream input) throws IOException {
        DataInputStream in=new DataInputStream(new BufferedInputStream(input));
        if(in.readInt()!=0x43574232||in.readInt()!=1) throw new IOException("Character archive version");
        scale=in.readFloat(); style=in.readInt();
        if(in.readInt()!=NODES||!(scale>0.1f&&scale<1f)||style<0||style>3) throw new IOException("Character archive header");
        // A parent must be -1 or an earlier node, so node 0 is always a root and parents precede
        // children. CowboyPose relies on that order when composing matrices.
        for(int n=0;n<NODES;n++){parents[n]=in.readInt(); if(parents[n]>=n||parents[n]<-1) throw new IOException("Character hierarchy");
            for(int a=0;a<3;a++)pivot[n][a]=in.readFloat(); for(int a=0;a<3;a++)rest[n][a]=in.readFloat();
            // The count is in vertices and must be a multiple of three. Each vertex takes 11
            // floats, the first three being its position, so e.g. 3 vertices read 33 floats.
            int count=in.readInt(); if(count<0||count>200_000||count%3!=0) throw new IOException("Character vertex count");
            vertices[n]=new float[count*11]; for(int v=0;v<vertices[n].length;v++){float x=in.readFloat(); if(!Float.isFinite(x)) throw new IOException("Character finite data"); vertices[n][v]=x;}
            // Bounds hold min x,y,z and then max x,y,z. A node with no vertices keeps +infinity
            // and -infinity.
            Arrays.fill(bounds[n],0,3,Float.POSITIVE_INFINITY); Arrays.fill(bounds[n],3,6,Float.NEGATIVE_INFINITY);
            for(int v=0;v<vertices[n].length;v+=11)for(int a=0;a<3;a++){bounds[n][a]=Math.min(bounds[n][a],vertices[n][v+a]);bounds[n][a+3]=Math.max(bounds[n][a+3],vertices[n][v+a]);}
        }
    }
    /**
     * floorMod maps any style into the four-entry table, e.g. -1 gives index 3.
     */
    public static float height(int style){return new float[]{.40f,.44f,.48f,.34f}[Math.floorMod(style,4)];}
}
