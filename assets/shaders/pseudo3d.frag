// Placeholder shader: perspective-correct road texture, sampled at xy / z.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec3 v_texCoords;
uniform sampler2D u_texture;

void main()
{
    gl_FragColor = v_color * texture2D(u_texture, v_texCoords.xy / v_texCoords.z);
}
