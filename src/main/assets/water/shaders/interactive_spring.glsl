// Interactive ripples, spring variant: the height pulled back towards rest (tex0 previous state).
attribute vec2 attrib0;
attribute vec2 attrib1;
varying vec2 vUv;

void main() {
    vUv = attrib1;
    gl_Position = vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 dt;
varying vec2 vUv;

void main() {
    vec2 s = texture(tex0, vUv).rg;
    gl_FragColor = vec4(s.r * dt.z, s.r, 0.0, 1.0);
}
