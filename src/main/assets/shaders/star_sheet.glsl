// Star field: attrib0 = x, y; attrib1 = u, v; attrib2 = blink offset t0 (ms); attrib3 = blink
// period factor; attrib4 = luminance. Each star blinks by a sine of the time.
uniform mat4 uMVMatrix;
uniform float uTime;
uniform float uBlinkPeriod;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
attribute float attrib3;
attribute float attrib4;
varying vec2 vUv;
varying float vLum;

void main() {
    vUv = attrib1;
    float period = max(uBlinkPeriod * attrib3, 1.0);
    float blink = 0.75 + 0.25 * sin(6.2831853 * (uTime + attrib2) / period);
    vLum = attrib4 * blink;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform float uAlpha;
varying vec2 vUv;
varying float vLum;

void main() {
    vec4 c = texture(tex0, vUv);
    gl_FragColor = vec4(c.rgb, c.a * vLum * uAlpha);
}
