// Placeholder shader: road mesh vertex stage; a_texCoords holds (u*q, v*q, q).
attribute vec4 a_position;
attribute vec4 a_color;
attribute vec3 a_texCoords;
uniform mat4 u_projTrans;
varying vec4 v_color;
varying vec3 v_texCoords;

void main()
{
    v_color = a_color;
    v_color.a = v_color.a * (255.0 / 254.0);
    v_texCoords = a_texCoords;
    gl_Position = u_projTrans * a_position;
}
