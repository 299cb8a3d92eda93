// Placeholder shader: ntsc-encoder post effect, passes colour through.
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
    gl_FragColor = v_color * texture2D(u_texture, v_texCoords);
}
