// Water surface: attrib0 = clip-space x, y; attrib1 = u, v over the screen texture.
// tex0 screen, tex1 mask, tex2 ripple normals, tex3 geometric waves, tex4 foam,
// tex5/tex6 interactive rain/touch normals.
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
uniform sampler2D tex2;
uniform sampler2D tex3;
uniform sampler2D tex4;
uniform sampler2D tex5;
uniform sampler2D tex6;
uniform vec4 resolution;
uniform vec4 touch;
uniform vec2 uv_ratio;
uniform vec4 params;
uniform vec4 params2;
uniform vec4 params3;
uniform vec4 params4;
uniform vec4 params5;
uniform vec4 color;
uniform mat2 rotation;
uniform vec4 offset;
uniform vec4 fog_params;
uniform vec4 fog_params2;
uniform vec4 sun_params;
uniform vec4 sun_color;
uniform vec4 ambient;
uniform vec2 time;
varying vec2 vUv;

void main() {
    // depth below the horizon line, 0 at the horizon
    float horizonY = fog_params2.z / resolution.y;
    float depth = max(horizonY - gl_FragCoord.y / resolution.y, 0.0);
    vec2 waveUv = vUv * params4.zw + offset.xy;
    vec3 n = texture(tex2, waveUv + vec2(time.y)).xyz * 2.0 - 1.0;
    n += (texture(tex3, vUv + offset.zw).xyz * 2.0 - 1.0) * params3.z;
#ifdef INTERACTIVE
    n += texture(tex5, waveUv).xyz * 2.0 - 1.0;
    n += texture(tex6, vUv * touch.z + touch.xy).xyz * 2.0 - 1.0;
#endif
    // the reflection: the screen mirrored about the horizon, shifted by the waves
    vec2 r = vec2(vUv.x, 2.0 * horizonY - vUv.y) + n.xy * params2.z * 0.02;
    vec3 reflection = texture(tex0, r).rgb;
    float fresnel = params2.y + (1.0 - params2.y) * pow(1.0 - min(depth * 4.0, 1.0), 5.0);
    vec3 c = mix(color.rgb, reflection, fresnel) * ambient.rgb;
    // sun glint around the sun column
    float d = abs(gl_FragCoord.x - sun_params.x) / max(sun_params.z, 1.0);
    c += sun_color.rgb * sun_params.w * max(1.0 - d, 0.0) * max(n.z, 0.0);
#ifdef FOAM_GLOBAL
    c = mix(c, vec3(1.0), texture(tex4, waveUv).r * params5.w);
#endif
    // fog towards the horizon
    float fog = 1.0 - exp(-fog_params.w / max(depth * 50.0 + 0.01, 0.01));
    c = mix(c, fog_params.rgb, clamp(fog, 0.0, 1.0) * fog_params2.w);
    float a = params2.w;
#ifndef NO_MASK
    a *= texture(tex1, vUv).r;
#endif
    gl_FragColor = vec4(c, a);
}
