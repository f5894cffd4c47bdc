/*
 * Holds a point in Cartesian metres and gives the straight-line Euclidean distance to another
 * point.
 */
package com.calbeza.eurotaxi.counter;

public class CartesianPoint3D {
    double x;
    double y;
    double z;

    double distanceTo(CartesianPoint3D to) {
        return Math.sqrt((to.x - x)*(to.x - x) + (to.y - y)*(to.y - y) +(to.z - z)*(to.z - z));
    }

    public CartesianPoint3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
