// Overcast sheet: attrib0 = x, y, z; attrib1 = layer-0 uv; attrib2 = layer-1 uv; attrib3 = cover
// RGBA (premultiplied). The two layers scroll by uLayer0.xy / uLayer1.xy; their mix shades between
// uBackground and uBackground + uData; with COVER the row's cover colour is laid over.
uniform mat4 uMVMatrix;
uniform vec4 uLayer0;
uniform vec4 uLayer1;
attribute vec3 attrib0;
attribute vec2 attrib1;
attribute vec2 attrib2;
attribute vec4 attrib3;
varying vec2 vUv0;
varying vec2 vUv1;
varying vec4 vCover;

void main() {
    vUv0 = attrib1 + uLayer0.xy;
    vUv1 = attrib2 + uLayer1.xy;
    vCover = attrib3;
    gl_Position = uMVMatrix * vec4(attrib0.xy, 0.0, 1.0);
}
[FS]
precision mediump float;
uniform sampler2D tex0;
uniform vec4 uData;
uniform vec4 uBackground;
varying vec2 vUv0;
varying vec2 vUv1;
varying vec4 vCover;

void main() {
    float k = texture2D(tex0, vUv0).a * texture2D(tex0, vUv1).a;
    vec4 c = vec4(uBackground.rgb + uData.rgb * k, uBackground.a + uData.a * k);
#ifdef COVER
    c.rgb = c.rgb * (1.0 - vCover.a) + vCover.rgb * c.a;
#endif
    gl_FragColor = c;
}
