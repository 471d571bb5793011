// Rain streaks: attrib0 = x, y; attrib1 = u, v; attrib2 = phase; attrib3 = speed factor;
// attrib4 = travel distance; attrib5 = alpha. uData is the distance fallen so far (px), so each
// streak moves down its own track and wraps after the travel distance.
uniform mat4 uMVMatrix;
uniform float uData;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
attribute float attrib3;
attribute float attrib4;
attribute float attrib5;
varying vec2 vUv;
varying float vAlpha;

void main() {
    vUv = attrib1;
    vAlpha = attrib5;
    float travel = max(attrib4, 1.0);
    float y = attrib0.y + mod(attrib2 + uData * attrib3, travel);
    gl_Position = uMVMatrix * vec4(attrib0.x, y, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform float uAlpha;
varying vec2 vUv;
varying float vAlpha;

void main() {
    vec4 c = texture(tex0, vUv);
    gl_FragColor = vec4(c.rgb, c.a * vAlpha * uAlpha);
}
