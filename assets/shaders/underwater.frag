// Placeholder shader: a gentle horizontal sway for the underwater background.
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
    vec2 uv = v_texCoords;
    uv.x += sin(uv.y * 40.0 + u_globalTime * 2.0) * 0.002;
    gl_FragColor = v_color * texture2D(u_texture, uv);
}
