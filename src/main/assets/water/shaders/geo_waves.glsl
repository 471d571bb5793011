// Geometric (low-frequency) waves: blends two frames of the wave animation into the data texture.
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
uniform sampler2D tex1;
uniform float geo_frame_time;
uniform vec4 params3;
uniform vec4 offset;
varying vec2 vUv;

void main() {
    vec2 uv = vUv * params3.w + offset.zw;
    vec4 a = texture(tex0, uv);
    vec4 b = texture(tex1, uv);
    gl_FragColor = mix(a, b, geo_frame_time);
}
