// Interactive ripples, one step of the wave equation: height in r, previous height in g.
// tex0 is the state of the previous step. RAIN drops random rain; TOUCH pushes at touch0/touch1.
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
uniform vec4 params0;
uniform vec4 touch0;
uniform vec4 touch1;
uniform vec4 dt;
uniform int is_init;
varying vec2 vUv;

float push(vec4 t, vec2 p) {
    return max(1.0 - length(p - t.xy) / 3.0, 0.0);
}

void main() {
    if (is_init == 1) {
        gl_FragColor = vec4(0.0);
        return;
    }
    vec2 px = 1.0 / params0.xy;
    vec2 s = texture(tex0, vUv).rg;
    float sum = texture(tex0, vUv + vec2(px.x, 0.0)).r + texture(tex0, vUv - vec2(px.x, 0.0)).r
        + texture(tex0, vUv + vec2(0.0, px.y)).r + texture(tex0, vUv - vec2(0.0, px.y)).r;
    float h = (s.r + (sum * 0.5 - s.r * 2.0 - (s.r - s.g)) * dt.x) * dt.z;
    vec2 p = vUv * params0.xy;
#ifdef TOUCH
    h += push(touch0, p) + push(touch1, p);
#endif
#ifdef RAIN
    float drop = fract(sin(dot(floor(p), vec2(12.9898, 78.233)) + params0.z) * 43758.5453);
    if (params0.w > 0.0 && drop > 1.0 - 0.0005 * params0.w) h += 1.0;
#endif
    gl_FragColor = vec4(h, s.r, 0.0, 1.0);
}
