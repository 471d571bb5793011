// Sprite quads: attrib0 = x, y, u, v; attrib1 = light (multiplied); attrib2 = cover (laid over).
uniform mat4 uMVMatrix;
attribute vec4 attrib0;
attribute vec4 attrib1;
attribute vec4 attrib2;
varying vec2 vUv;
varying vec4 vLight;
varying vec4 vCover;

void main() {
    vUv = attrib0.zw;
    vLight = attrib1;
    vCover = attrib2;
    gl_Position = uMVMatrix * vec4(attrib0.xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
varying vec2 vUv;
varying vec4 vLight;
varying vec4 vCover;

void main() {
    gl_FragColor = texture(tex0, vUv) * vLight + vCover;
}
