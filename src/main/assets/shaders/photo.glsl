// Photo of a photo landscape: attrib0 = x, y, u, v. With PARALLAX, tex1 is a gray depth map
// (white = near) and each pixel is shifted by uOffset (in uv units) times its depth relative to
// uFocus, refined uSteps times; the photo is scaled about its centre by uZoom so that shifted
// edges stay inside it.
uniform mat4 uMVMatrix;
attribute vec4 attrib0;
varying vec2 vUv;

void main() {
    vUv = attrib0.zw;
    gl_Position = uMVMatrix * vec4(attrib0.xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 uLight;
uniform vec4 uCover;
#ifdef PARALLAX
uniform sampler2D tex1;
uniform vec2 uOffset;
uniform vec2 uZoom;
uniform vec2 uDepthRange;
uniform float uFocus;
uniform int uSteps;
#endif
varying vec2 vUv;

void main() {
    vec2 uv = vUv;
#ifdef PARALLAX
    vec2 base = (vUv - 0.5) * uZoom + 0.5;
    uv = base;
    for (int i = 0; i < 8; i++) {
        if (i >= uSteps) break;
        float depth = mix(uDepthRange.x, uDepthRange.y, texture(tex1, uv).r);
        uv = base + uOffset * (depth - uFocus);
    }
#endif
    gl_FragColor = texture(tex0, uv) * uLight + uCover;
}
