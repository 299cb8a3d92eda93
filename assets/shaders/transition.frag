// Placeholder shader: fades the logo in and out with u_transition (0 to 1).
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_transition;
void main()
{
    vec4 tex = v_color * texture2D(u_texture, v_texCoords);
    tex.a *= u_transition;
    gl_FragColor = tex;
}
