/*
 * Holds the GLSL 330 source for two render passes as text-block constants: a main pass (VERTEX
 * with FRAGMENT) and a depth-only shadow pass (SHADOW_VERTEX with SHADOW_FRAGMENT). The shadow
 * pass must render first, into the depth texture the main pass then samples as uShadowMap. Both
 * passes must be given the same uLightMat, because the main vertex shader projects each vertex
 * with it and the fragment shader compares against the depth stored there. Vertex attributes are
 * read from locations 0 to 2, and the shadow pass reads only location 0.
 */
package com.dravilio.render;

/** All GLSL in one place. */
public final class Shaders {

    /**
     * Never instantiated; the class only holds string constants.
     */
    private Shaders() {}

    /** Main pass: lit world, water, the procedural sky dome, and icon sprites. */
    public static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 aPos;
            layout(location = 1) in vec3 aNormal;
            layout(location = 2) in vec3 aColor;

            uniform mat4 uProj;
            uniform mat4 uView;
            uniform mat4 uModel;
            uniform mat4 uLightMat;   // world -> shadow map texture space

            out vec3 vNormal;
            out vec3 vColor;
            out vec3 vWorldPos;
            out vec4 vShadow;

            void main() {
                vec4 world = uModel * vec4(aPos, 1.0);
                vec3 n = normalize(mat3(uModel) * aNormal);
                vWorldPos = world.xyz;
                vNormal = n;
                vColor = aColor;
                // normal offset pushes the lookup off the surface, which removes most shadow acne
                vShadow = uLightMat * vec4(world.xyz + n * 0.2, 1.0);
                gl_Position = uProj * uView * world;
            }
            """;

    /**
     * uMode picks the path: 1 draws the raw vertex colour, 2 the sky, 3 the icon, and any other
     * value takes the lit path. In the lit path, hemi blends the ambient colours by the normal's
     * height: straight up gives uAmbientSky, straight down gives uAmbientGround, sideways gives an
     * even mix. A linear value of 1.0 is tone-mapped to 1 - e^-1.5, about 0.78, before the gamma
     * is applied. Fog is squared, so a point halfway between uFogStart and uFogEnd gets 0.25.
     * uFogEnd must exceed uFogStart, or the fog division breaks. In shadowFactor, a point beyond
     * the light's far plane (z > 1) counts as fully lit, and a point with 10 of its 25 taps lit
     * gets 0.4.
     */
    public static final String FRAGMENT = """
            #version 330 core
            in vec3 vNormal;
            in vec3 vColor;
            in vec3 vWorldPos;
            in vec4 vShadow;

            uniform vec3 uLightDir;       // towards the sun by day, the moon by night
            uniform vec3 uLightColor;
            uniform vec3 uAmbientSky;
            uniform vec3 uAmbientGround;
            uniform vec3 uSunDir;
            uniform vec3 uSunDisc;
            uniform float uSunGlow;
            uniform float uNight;
            uniform float uMoon;
            uniform vec3 uZenith;
            uniform vec3 uHorizon;
            uniform vec3 uHaze;
            uniform vec3 uCameraPos;
            uniform float uFogStart;
            uniform float uFogEnd;
            uniform float uAlpha;
            uniform float uSpecular;      // strength of the sun highlight (water only)
            uniform vec3 uIconColor;      // solid colour for icon outlines
            uniform float uIconSolid;     // 0 = shaded icon, 1 = solid uIconColor
            uniform int uMode;
            uniform sampler2DShadow uShadowMap;

            out vec4 fragColor;

            vec3 toLinear(vec3 c) { return pow(c, vec3(2.2)); }
            vec3 toDisplay(vec3 c) { return pow(c, vec3(1.0 / 2.2)); }

            // 5x5 percentage-closer filtering, spread a little wider than one texel, on top of the
            // hardware 2x2 compare: soft shadow edges
            float shadowFactor() {
                vec3 p = vShadow.xyz / vShadow.w;
                if (p.z > 1.0) {
                    return 1.0;
                }
                vec2 texel = 1.5 / vec2(textureSize(uShadowMap, 0));
                float sum = 0.0;
                for (int y = -2; y <= 2; y++) {
                    for (int x = -2; x <= 2; x++) {
                        sum += texture(uShadowMap, vec3(p.xy + vec2(x, y) * texel, p.z - 0.0008));
                    }
                }
                return sum / 25.0;
            }

            vec3 sky() {
                vec3 dir = normalize(vWorldPos - uCameraPos);
                float e = dir.y;
                vec3 col;
                if (e >= 0.0) {
                    col = mix(uHorizon, uZenith, pow(e, 0.7));
                } else {
                    col = mix(uHorizon, uHaze, min(1.0, -e / 0.35));
                }
                // sun disc and halo
                float s = max(dot(dir, uSunDir), 0.0);
                col += uSunDisc * (smoothstep(0.9994, 0.9997, s) + pow(s, 12.0) * 0.30 * uSunGlow);
                // moon opposite the sun
                float m = max(dot(dir, -uSunDir), 0.0);
                col += vec3(0.85, 0.88, 0.95) * smoothstep(0.99955, 0.99975, m) * uMoon;
                // stars: a hashed grid of directions, fading in with the night and out at the horizon
                if (e > 0.0 && uNight > 0.0) {
                    vec3 cell = floor(dir * 260.0);
                    float h = fract(sin(dot(cell, vec3(12.9898, 78.233, 37.719))) * 43758.5453);
                    col += vec3(0.9) * smoothstep(0.996, 1.0, h) * uNight * smoothstep(0.0, 0.15, e);
                }
                return col;
            }

            void main() {
                if (uMode == 1) {
                    fragColor = vec4(vColor, uAlpha);
                    return;
                }
                if (uMode == 2) {
                    fragColor = vec4(sky(), 1.0);
                    return;
                }
                if (uMode == 3) {
                    // flat, sticker-like shading: only a hint of light, or one solid colour for the outline
                    vec3 lamp = normalize(vec3(-0.35, 0.75, 0.55));
                    float d = max(dot(normalize(vNormal), lamp), 0.0);
                    vec3 shaded = vColor * (0.88 + 0.22 * d);
                    fragColor = vec4(mix(shaded, uIconColor, uIconSolid), uAlpha);
                    return;
                }
                vec3 n = normalize(vNormal);
                vec3 albedo = toLinear(vColor);
                float ndl = max(dot(n, uLightDir), 0.0);
                float shadow = shadowFactor();
                float hemi = 0.5 + 0.5 * n.y;
                vec3 ambient = mix(uAmbientGround, uAmbientSky, hemi);
                vec3 lit = albedo * (ambient + uLightColor * ndl * shadow);
                if (uSpecular > 0.0) {
                    vec3 toEye = normalize(uCameraPos - vWorldPos);
                    vec3 h = normalize(uLightDir + toEye);
                    lit += uLightColor * pow(max(dot(n, h), 0.0), 96.0) * uSpecular * shadow;
                }
                lit = vec3(1.0) - exp(-lit * 1.5);        // soft shoulder instead of clipping
                vec3 color = toDisplay(lit);
                float dist = distance(vWorldPos, uCameraPos);
                float fog = clamp((dist - uFogStart) / (uFogEnd - uFogStart), 0.0, 1.0);
                fog = fog * fog;
                fragColor = vec4(mix(color, uHorizon, fog), uAlpha);
            }
            """;

    /** Shadow pass: depth only from the light's point of view. */
    public static final String SHADOW_VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 aPos;
            uniform mat4 uLightMat;
            uniform mat4 uModel;
            void main() {
                gl_Position = uLightMat * uModel * vec4(aPos, 1.0);
            }
            """;

    /**
     * Writes no colour at all; the depth buffer is filled from the positions SHADOW_VERTEX
     * produces, so the shadow target needs only a depth attachment. The depth comparison in
     * FRAGMENT has two small offsets to keep surfaces from shadowing themselves: the 0.2 normal
     * offset in VERTEX and the 0.0008 bias in shadowFactor.
     */
    public static final String SHADOW_FRAGMENT = """
            #version 330 core
            void main() {
            }
            """;
}
