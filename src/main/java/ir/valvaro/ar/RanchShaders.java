/*
 * Holds the GLSL source of one vertex and one fragment shader for the scene's meshes. The vertex
 * shader can skin each vertex by one of 22 bone matrices and sway one pattern band over time. It
 * passes world position, model-space position, color, pattern and bone on to the fragment shader.
 * The fragment shader picks a procedural surface variation and shininess from the pattern value,
 * and recolors bone 21 in the team color with a stripe mark. It then lights the result with two
 * fixed directions plus a specular highlight.
 */
package ir.valvaro.ar;

public final class RanchShaders {
    /**
     * Pattern and bone arrive as floats, so a range such as 43.5 to 44.5 matches one whole value.
     * The sway grows with height up to y 0.12, and the model's x translation in its phase keeps
     * separate objects moving out of step.
     */
    public static final String VS = "attribute vec3 aPosition;attribute vec3 aNormal;" +
            "attribute vec4 aColor;attribute float aPattern;attribute float aBone;" +
            "uniform mat4 uModel,uMvp;uniform mat4 uBones[22];uniform float uRig,uTime;" +
            "varying vec3 vNormal,vWorld,vLocal;varying vec4 vColor;varying float vPattern,vBone;" +
            "void main(){vec4 p=vec4(aPosition,1.0);vec3 n=aNormal;" +
            "if(uRig>0.5){int j=int(aBone);p=uBones[j]*p;n=mat3(uBones[j])*n;}" +
            "if(aPattern>43.5&&aPattern<44.5){p.x+=sin(uTime*1.7+p.y*74.0+uModel[3].x*7.0)*0.0012*clamp(p.y/0.12,0.0,1.0);}" +
            "vNormal=mat3(uModel)*n;vWorld=(uModel*p).xyz;vLocal=aPosition;vColor=aColor;vPattern=aPattern;vBone=aBone;" +
            "gl_Position=uMvp*p;}";

    /**
     * Normals facing away from the camera are flipped, so both sides of thin surfaces light alike.
     * For the bone-21 mark, gx maps x from -0.024..0.024 onto 0..5, and count stripes are drawn.
     * For uTeamId 7, count is 3, and because 7 exceeds 4.5 a horizontal bar is added. The ink is
     * dark on bright team colors and light otherwise. uTint forces a flat team color, and uUnlit
     * blends toward the unlit color.
     */
    public static final String FS = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec3 vNormal,vWorld,vLocal;varying vec4 vColor;varying float vPattern,vBone;" +
            "uniform vec3 uCamera,uTeam;uniform float uTeamId,uOpacity,uUnlit,uLight,uTint;" +
            "float hash(vec3 p){return fract(sin(dot(p,vec3(12.9898,78.233,39.425)))*4375.8545);}" +
            "float noise(vec3 p){vec3 i=floor(p),f=fract(p);f=f*f*(3.0-2.0*f);" +
            "return mix(mix(mix(hash(i),hash(i+vec3(1,0,0)),f.x),mix(hash(i+vec3(0,1,0)),hash(i+vec3(1,1,0)),f.x),f.y)," +
            "mix(mix(hash(i+vec3(0,0,1)),hash(i+vec3(1,0,1)),f.x),mix(hash(i+vec3(0,1,1)),hash(i+vec3(1,1,1)),f.x),f.y),f.z);}" +
            "void main(){vec3 c=vColor.rgb,n=normalize(vNormal);" +
            "vec3 view=normalize(uCamera-vWorld);if(dot(n,view)<0.0)n=-n;" +
            "float gloss=16.0,strength=0.06;" +
            "if(vPattern>39.5&&vPattern<40.5){float grain=sin(vLocal.x*2800.0+noise(vLocal*310.0)*5.0);c*=0.76+0.22*noise(vLocal*180.0)+0.13*grain;gloss=4.0;strength=0.02;}" +
            "else if(vPattern>40.5&&vPattern<41.5){float plank=smoothstep(0.02,0.12,abs(fract(vLocal.y*210.0)-0.5));float grain=sin(vLocal.x*1200.0+noise(vLocal*180.0)*2.0);c*=0.78+0.18*plank+0.035*grain;gloss=8.0;strength=0.035;}" +
            "else if(vPattern>41.5&&vPattern<42.5){vec2 uv=vec2(vLocal.x*350.0,vLocal.z*350.0);uv.x+=mod(floor(uv.y),2.0)*0.5;float seam=min(fract(uv.x),fract(uv.y));c*=0.65+0.35*smoothstep(0.01,0.12,seam)+noise(vLocal*320.0)*0.12;gloss=7.0;}" +
            "else if(vPattern>42.5&&vPattern<43.5){c*=0.68+0.44*noise(vLocal*350.0)+0.20*noise(vLocal*1700.0);gloss=3.0;strength=0.01;}" +
            "else if(vPattern>43.5&&vPattern<44.5){c*=0.85+0.25*noise(vLocal*900.0);strength=0.05;gloss=10.0;}" +
            "else if(vPattern>44.5){float grain=noise(vLocal*400.0);c*=0.76+0.32*grain;strength=0.02;gloss=5.0;}" +
            "else if(vPattern>22.5&&vPattern<23.5){gloss=70.0;strength=0.30;}" +
            "else if(vPattern>24.5&&vPattern<25.5){gloss=95.0;strength=0.38;}" +
            "if(uTeamId>=0.0&&vBone>20.5&&vBone<21.5){float light=dot(c,vec3(.3,.6,.1));c=uTeam*(.7+light*.45);" +
            "if(vLocal.y>.019&&vLocal.y<.045&&vLocal.z>.060&&abs(vLocal.x)<.024){" +
            "float count=mod(uTeamId,5.0)+1.0;float gx=(vLocal.x+.024)/.048*5.0;" +
            "float line=step(floor(gx),count-1.0)*(1.0-step(.20,abs(fract(gx)-.5)));" +
            "if(uTeamId>4.5)line=max(line,1.0-step(.005,abs(vLocal.y-.032)));" +
            "vec3 ink=dot(uTeam,vec3(.3,.6,.1))>.60?vec3(.08,.10,.12):vec3(.94,.91,.78);" +
            "c=mix(c,ink,line);}}" +
            "if(uTint>.5)c=uTeam;vec3 light=normalize(vec3(-.45,1.0,.6));" +
            "float diffuse=max(0.0,dot(n,light)),fill=max(0.0,dot(n,normalize(vec3(.7,.3,-.8))));" +
            "vec3 h=normalize(light+view);vec3 lit=c*(.35+.58*diffuse+.15*fill)+" +
            "vec3(1.0,.94,.83)*pow(max(0.0,dot(n,h)),gloss)*strength;" +
            "gl_FragColor=vec4(mix(lit*uLight,c,uUnlit),vColor.a*uOpacity);}";
}
