precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uCellSize;
void main() {
    // Each pixel takes the colour at the centre of the nearest cell of a hexagonal grid.
    float len = uCellSize;
    vec2 scale = vec2(1.7320508 * len, 3.0 * len);
    vec2 a = floor(vTextureCoord / scale) * scale;
    vec2 b = a + scale * 0.5;
    vec2 centre = distance(vTextureCoord, a + scale * 0.5 - vec2(0.0, scale.y * 0.5)) <
                  distance(vTextureCoord, b) ? a + vec2(scale.x * 0.5, 0.0) : b;
    gl_FragColor = texture2D(sTexture, centre);
}
