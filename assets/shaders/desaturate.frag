// Placeholder shader: u_transition 0 = full colour, 1 = fully grey.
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
    float grey = dot(tex.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(mix(tex.rgb, vec3(grey), u_transition), tex.a);
}
