#version 150

in vec3 Position;
in vec4 Color;
in vec3 Normal;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out float vertexDistance;
out vec4 vertexColor;

void main() {
    vec4 viewPos = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * viewPos;
    vertexDistance = length(viewPos.xyz);
    // Ombrage par face, comme les blocs : dessus 1.0, nord/sud 0.8, est/ouest 0.6, dessous 0.5.
    float shade = 0.5 + 0.5 * max(Normal.y, 0.0) + 0.3 * abs(Normal.z) + 0.1 * abs(Normal.x);
    vertexColor = vec4(Color.rgb * shade, Color.a);
}
