precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uCellSize;
void main() {
    // Two rectangular grids, the second offset by half a cell, together hold the centres of a
    // hexagonal grid; each pixel takes the colour at the nearer of its two candidate centres.
    vec2 s = vec2(1.0, 1.7320508) * uCellSize;
    vec2 a = mod(vTextureCoord, s) - s * 0.5;
    vec2 b = mod(vTextureCoord - s * 0.5, s) - s * 0.5;
    vec2 offset = dot(a, a) < dot(b, b) ? a : b;
    gl_FragColor = texture2D(sTexture, vTextureCoord - offset);
}
