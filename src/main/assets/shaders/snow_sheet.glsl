// Snowflakes: attrib0 = x, y; attrib1 = u, v; attrib2 = phase, speed factor, travel distance.
// uConstant is the distance fallen so far (px); uColor tints the flakes (rgb, alpha).
uniform mat4 uMVMatrix;
uniform float uConstant;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec3 attrib2;
varying vec2 vUv;

void main() {
    vUv = attrib1;
    float travel = max(attrib2.z, 1.0);
    float fallen = attrib2.x + uConstant * attrib2.y;
    float y = attrib0.y + mod(fallen, travel);
    float x = attrib0.x + 6.0 * sin(fallen * 0.02);
    gl_Position = uMVMatrix * vec4(x, y, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 uColor;
varying vec2 vUv;

void main() {
    vec4 c = texture(tex0, vUv);
    gl_FragColor = vec4(c.rgb * uColor.rgb, c.a * uColor.a);
}
