// Rainbow arc: attrib0 = x, y, u (across the band), alpha (fades the arc ends).
uniform mat4 uMVMatrix;
attribute vec4 attrib0;
varying vec2 vUv;
varying float vAlpha;

void main() {
    vUv = vec2(attrib0.z, 0.5);
    vAlpha = attrib0.w;
    gl_Position = uMVMatrix * vec4(attrib0.xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 uColor;
varying vec2 vUv;
varying float vAlpha;

void main() {
    vec4 band = texture(tex0, vUv);
    gl_FragColor = mix(uColor, band, band.a) * uColor.a * vAlpha;
}
