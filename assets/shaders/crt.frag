// Placeholder shader: crt post effect, light scanlines.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_globalTime;
uniform vec2 u_resolution;
void main()
{
    vec4 tex = v_color * texture2D(u_texture, v_texCoords);
    float line = mod(floor(gl_FragCoord.y), 2.0);
    gl_FragColor = vec4(tex.rgb * (1.0 - 0.15 * line), tex.a);
}
