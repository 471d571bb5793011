// Ice surface: attrib0 = clip-space x, y; attrib1 = u, v over the screen texture.
// tex0 screen, tex1 mask, tex2 ripple normals, tex3 cracks, tex4 noise.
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
uniform sampler2D tex3;
uniform sampler2D tex4;
uniform vec4 resolution;
uniform vec4 params2;
uniform vec4 params4;
uniform vec4 color;
uniform vec4 offset;
uniform vec4 fog_params;
uniform vec4 fog_params2;
uniform vec4 ambient;
varying vec2 vUv;

void main() {
    float horizonY = fog_params2.z / resolution.y;
    vec2 r = vec2(vUv.x, 2.0 * horizonY - vUv.y);
    vec3 reflection = texture(tex0, r).rgb;
    float cracks = texture(tex3, vUv * params4.zw).r;
    float noise = texture(tex4, vUv * params4.zw + offset.xy).r;
    vec3 c = mix(color.rgb * (0.8 + 0.2 * noise), reflection, params2.y) * ambient.rgb;
    c = mix(c, vec3(1.0), cracks * 0.3);
    c = mix(c, fog_params.rgb, (1.0 - fog_params2.w) * 0.5);
    float a = params2.w;
#ifndef NO_MASK
    a *= texture(tex1, vUv).r;
#endif
    gl_FragColor = vec4(c, a);
}
