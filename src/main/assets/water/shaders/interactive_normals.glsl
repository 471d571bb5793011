// Normals of the interactive ripple heights (tex1), packed into 0..1.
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
uniform sampler2D tex1;
uniform vec2 resolution;
varying vec2 vUv;

void main() {
    vec2 px = 1.0 / resolution;
    float dx = texture(tex1, vUv + vec2(px.x, 0.0)).r - texture(tex1, vUv - vec2(px.x, 0.0)).r;
    float dy = texture(tex1, vUv + vec2(0.0, px.y)).r - texture(tex1, vUv - vec2(0.0, px.y)).r;
    gl_FragColor = vec4(normalize(vec3(-dx, -dy, 1.0)) * 0.5 + 0.5, 1.0);
}
