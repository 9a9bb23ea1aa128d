#version 150

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform float LodFade;

in float vertexDistance;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // Fondu tramé : à LodFade = 1 tout est dessiné, à 0 plus rien (le vrai chunk a pris le relais).
    if (LodFade < 1.0) {
        float dither = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));
        if (dither >= LodFade) discard;
    }
    vec4 color = vertexColor * ColorModulator;
    float fog = clamp((vertexDistance - FogStart) / max(FogEnd - FogStart, 1.0), 0.0, 1.0);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
