/*
 * Locates a 2D symbol's four corners in a binary image and samples the enclosed area into a square
 * or rectangular module grid. The white-rectangle finder gives four corner candidates. detect
 * counts black/white transitions along the four sides and keeps the two sides with the fewest
 * changes that share a corner. It uses those three points to fix orientation. Module counts come
 * from transitions between the ends of that L and the remaining corner. The remaining corner is
 * then refined by estimateAlignment or estimateAlignmentSkewed before GridSampler maps the
 * quadrilateral to a grid.
 */
package app.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;

import com.google.zxing.common.detector.WhiteRectangleDetector;
import com.google.zxing.common.detector.MathUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DataMatrixDetector {
    private final BitMatrix image;
    private final WhiteRectangleDetector finder;

    public DataMatrixDetector(BitMatrix image) throws NotFoundException {
        this.image = image;
        this.finder = new WhiteRectangleDetector(image);
    }

    /**
     * Proposes two positions just beyond bottomRight. p1 continues the bottomLeft→bottomRight
     * direction by one module, taken as distance(topRight, topLeft)/modulesInDiagonal. p2
     * continues the topLeft→bottomRight direction by distance(topRight,
     * bottomLeft)/modulesInDiagonal. If both lie inside the image, the candidate whose transition
     * counts from bottomLeft and from topLeft differ least wins, with ties going to p1. The method
     * returns null when neither candidate is inside.
     */
    private ResultPoint estimateAlignment(
            ResultPoint topRight,
            ResultPoint topLeft,
            ResultPoint bottomLeft,
            ResultPoint bottomRight,
            int modulesInDiagonal
    ) {
        // For example, a distance of 100 with modulesInDiagonal 20 gives d = 5, so p1 lands 5
        // pixels past bottomRight. A rounded distance of 0 below makes dx and dy NaN or infinite,
        // and isInImage then rejects the point.
        float d = (float) distance(topRight, topLeft) / modulesInDiagonal;
        int round = distance(bottomLeft, bottomRight);
        float dx = (bottomRight.getX() - bottomLeft.getX()) / (float) round;
        float dy = (bottomRight.getY() - bottomLeft.getY()) / (float) round;
        ResultPoint p1 = new ResultPoint(bottomRight.getX() + dx * d, bottomRight.getY() + dy * d);
        float d2 = (float) distance(topRight, bottomLeft) / modulesInDiagonal;
        int round2 = distance(topLeft, bottomRight);
        float dx2 = (bottomRight.getX() - topLeft.getX()) / (float) round2;
        float dy2 = (bottomRight.getY() - topLeft.getY()) / (float) round2;
        ResultPoint p2 = new ResultPoint(bottomRight.getX() + dx2 * d2, bottomRight.getY() + dy2 * d2);
        if (isInImage(p1)) {
            if (isInImage(p2)) {
                if (Math.abs(countTransitions(bottomLeft, p1).getTransitions() - countTransitions(topLeft, p1).getTransitions()) <= Math.abs(countTransitions(bottomLeft, p2).getTransitions() - countTransitions(topLeft, p2).getTransitions())) {
                    return p1;
                }
                return p2;
            }
            return p1;
        } else if (isInImage(p2)) {
            return p2;
        } else {
            return null;
        }
    }

    /**
     * Builds the same two candidates, but scales each step by the module count of its own side. It
     * prefers the candidate whose transition counts best match the expected dimensions. For
     * example, with dimensions 16 and 36, counts of 15 and 35 score 2 and beat counts of 16 and
     * 30, which score 6.
     */
    private ResultPoint estimateAlignmentSkewed(
            ResultPoint topRight,
            ResultPoint topLeft,
            ResultPoint bottomLeft,
            ResultPoint bottomRight,
            int dimensionTopLeftToTopRight,
            int dimensionTopLeftToBottomLeft
    ) {
        int round = distance(bottomLeft, bottomRight);
        float dx = (bottomRight.getX() - bottomLeft.getX()) / (float) round;
        float dy = (bottomRight.getY() - bottomLeft.getY()) / (float) round;
        ResultPoint p1 = new ResultPoint(bottomRight.getX() + dx * ((float)distance(topRight, topLeft) / (float) dimensionTopLeftToTopRight), bottomRight.getY() + ((float)distance(topRight, topLeft) / (float) dimensionTopLeftToTopRight) * dy);
        int round2 = distance(topLeft, bottomRight);
        float dx2 = (bottomRight.getX() - topLeft.getX()) / (float) round2;
        float dy2 = (bottomRight.getY() - topLeft.getY()) / (float) round2;
        ResultPoint p2 = new ResultPoint(bottomRight.getX() + dx2 * ((float)distance(topRight, bottomLeft) / (float) dimensionTopLeftToBottomLeft), bottomRight.getY() + ((float)distance(topRight, bottomLeft) / (float) dimensionTopLeftToBottomLeft) * dy2);
        if (isInImage(p1)) {
            if (isInImage(p2)) {
                if (Math.abs(dimensionTopLeftToTopRight - countTransitions(bottomLeft, p1).getTransitions()) + Math.abs(dimensionTopLeftToBottomLeft - countTransitions(topLeft, p1).getTransitions()) <= Math.abs(dimensionTopLeftToTopRight - countTransitions(bottomLeft, p2).getTransitions()) + Math.abs(dimensionTopLeftToBottomLeft - countTransitions(topLeft, p2).getTransitions())) {
                    return p1;
                }
                return p2;
            }
            return p1;
        } else if (isInImage(p2)) {
            return p2;
        } else {
            return null;
        }
    }

    private static int distance(ResultPoint a, ResultPoint b) {
        // Euclidean distance rounded to the nearest integer, so points less than half a pixel
        // apart give 0.
        return MathUtils.round(ResultPoint.distance(a, b));
    }

    private static void incrementCount(Map<ResultPoint, Integer> table, ResultPoint key) {
        Integer value = table.get(key);
        // The same corner objects appear in both chosen transitions, so a corner shared by the two
        // sides reaches 2 and every other end stays at 1.
        table.put(key, value == null ? 1 : 1 + value);
    }

    private boolean isInImage(ResultPoint queryPoint) {
        // x may be 0, but y must be strictly positive, so a point on row 0 counts as outside.
        return queryPoint.getX() >= 0.0f && queryPoint.getX() < this.image.getWidth() && queryPoint.getY() > 0.0f && queryPoint.getY() < this.image.getHeight();
    }

    private static BitMatrix sampleGrid(BitMatrix image, ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint bottomRight, int dimensionX, int dimensionY) throws NotFoundException {
        // Maps module-centre coordinates, from 0.5 to dimension−0.5, onto the image. Grid
        // (0.5,0.5) comes from topLeft, (dimX−0.5,0.5) from bottomRight, (dimX−0.5,dimY−0.5) from
        // bottomLeft, and (0.5,dimY−0.5) from topRight. Any NotFoundException from the sampler
        // propagates.
        return GridSampler.getInstance().sampleGrid(image, dimensionX, dimensionY, 0.5f, 0.5f, dimensionX - 0.5f, 0.5f, dimensionX - 0.5f, dimensionY - 0.5f, 0.5f, dimensionY - 0.5f, topLeft.getX(), topLeft.getY(), bottomRight.getX(), bottomRight.getY(), bottomLeft.getX(), bottomLeft.getY(), topRight.getX(), topRight.getY());
    }

    // Walks the line between the two points (Bresenham) and counts black/white changes.
    private Transition countTransitions(ResultPoint from, ResultPoint to) {
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();
        // Swapping the axes for steep lines makes x the long axis, so each step moves x by one and
        // y by at most one.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }
        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        int error = (-dx) / 2;
        int xstep = fromX < toX ? 1 : -1;
        int ystep = fromY < toY ? 1 : -1;
        int transitions = 0;
        // The count is of changes relative to the first pixel, so a line of one colour gives 0.
        boolean inBlack = this.image.get(steep ? fromY : fromX, steep ? fromX : fromY);
        int x = fromX;
        int y = fromY;
        while (true) {
            // The loop ends before the pixel at toX is read, so the end point is never sampled and
            // from == to gives 0. For example, from (0,0) to (4,0) reads x = 0 to 3, and a pattern
            // of black, white, white, black gives 2.
            if (x == toX) {
                break;
            }
            boolean isBlack = this.image.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                // The walk also stops early once y has already reached toY and would need another
                // step.
                if (y == toY) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
            x += xstep;
        }
        return new Transition(from, to, transitions);
    }

    public DetectorResult detect() throws NotFoundException {
        // The four points are taken in the finder's array order; these names only label positions
        // until orientation is settled below.
        ResultPoint[] finderPoints = this.finder.detect();
        ResultPoint bottomLeft = finderPoints[0];
        ResultPoint topLeft = finderPoints[1];
        ResultPoint topRight = finderPoints[2];
        ResultPoint bottomRight = finderPoints[3];
        List<Transition> possiblePoints = new ArrayList<>(4);
        possiblePoints.add(countTransitions(bottomLeft, topLeft));
        possiblePoints.add(countTransitions(bottomLeft, topRight));
        possiblePoints.add(countTransitions(topLeft, bottomRight));
        possiblePoints.add(countTransitions(topRight, bottomRight));
        // Sorting is ascending by transition count, so the first two are the sides with the fewest
        // colour changes. Collections.sort is stable, so ties keep the order in which the sides
        // were added.
        Collections.sort(possiblePoints, new TransitionComparator());
        Transition transition1 = possiblePoints.get(0);
        Transition transition2 = possiblePoints.get(1);
        Map<ResultPoint, Integer> pointCount = new HashMap<>();
        incrementCount(pointCount, transition1.getFrom());
        incrementCount(pointCount, transition1.getTo());
        incrementCount(pointCount, transition2.getFrom());
        incrementCount(pointCount, transition2.getTo());
        ResultPoint pointB = null;
        ResultPoint pointC = null;
        ResultPoint pointD = null;
        Iterator<Map.Entry<ResultPoint, Integer>> it = pointCount.entrySet().iterator();
        while (true) {
            if (it.hasNext()) {
                Map.Entry<ResultPoint, Integer> entry = it.next();
                ResultPoint key = entry.getKey();
                // If the two chosen sides are opposite each other, no corner reaches 2, pointD
                // stays null and detection fails.
                if (entry.getValue() == 2) {
                    pointD = key;
                } else if (pointB == null) {
                    pointB = key;
                } else {
                    pointC = key;
                }
            } else {
                if (pointB == null || pointD == null) {
                    throw NotFoundException.getNotFoundInstance();
                } else if (pointC != null) {
                    ResultPoint[] pointArray = {pointB, pointD, pointC};
                    // orderBestPatterns puts the vertex opposite the longest of the three
                    // distances at index 1 and orders the other two by the sign of a cross
                    // product, which gives the L a fixed handedness.
                    ResultPoint.orderBestPatterns(pointArray);
                    ResultPoint topLeft2 = pointArray[0];
                    ResultPoint bottomLeft2 = pointArray[1];
                    ResultPoint bottomRight2 = pointArray[2];
                    // Stores in bottomLeft the one finder corner not among the three counted
                    // points; if bottomLeft itself was not counted, it already is that corner.
                    if (pointCount.containsKey(bottomLeft)) {
                        bottomLeft = pointCount.containsKey(topLeft) ? (pointCount.containsKey(topRight) ? bottomRight : topRight) : topLeft;
                    }
                    // Module counts are the transitions from each end of the L to the fourth
                    // corner.
                    int dimensionTopLeftToTopRight = countTransitions(bottomRight2, bottomLeft).getTransitions();
                    int dimensionTopLeftToBottomLeft = countTransitions(topLeft2, bottomLeft).getTransitions();
                    // Each count is rounded up to even and then increased by 2, so 13 becomes 16
                    // and 12 becomes 14.
                    if ((dimensionTopLeftToTopRight & 1) == 1) {
                        dimensionTopLeftToTopRight++;
                    }
                    dimensionTopLeftToTopRight += 2;
                    if ((dimensionTopLeftToBottomLeft & 1) == 1) {
                        dimensionTopLeftToBottomLeft++;
                    }
                    dimensionTopLeftToBottomLeft += 2;
                    ResultPoint alignmentPattern = null;
                    // The grid is treated as square when neither count exceeds 7/4 of the other.
                    // For example, 16 and 26 pass because 64 < 182 and 104 < 112, while 16 and 36
                    // fail because 144 is not below 112.
                    if ((dimensionTopLeftToTopRight * 4 < dimensionTopLeftToBottomLeft * 7) && (dimensionTopLeftToBottomLeft * 4 < dimensionTopLeftToTopRight * 7)) {
                        // The arguments are re-labelled so the candidates extend outward from the
                        // fourth corner, and the smaller count serves as the module count.
                        alignmentPattern = estimateAlignment(bottomLeft2, topLeft2, bottomRight2, bottomLeft, Math.min(dimensionTopLeftToBottomLeft, dimensionTopLeftToTopRight));
                        if (alignmentPattern == null) {
                            // Falls back to the finder's own corner when neither candidate lies
                            // inside the image.
                            alignmentPattern = bottomLeft;
                        }
                        // The dimension is recomputed against the refined corner: the larger
                        // transition count plus 1, rounded up to even. For example, counts of 17
                        // and 15 give 18, and counts of 18 and 16 give 19 and then 20.
                        int dimension = Math.max(countTransitions(bottomRight2, alignmentPattern).getTransitions(), countTransitions(topLeft2, alignmentPattern).getTransitions()) + 1;
                        if ((dimension & 1) == 1) {
                            dimension++;
                        }
                        return new DetectorResult(sampleGrid(this.image, bottomRight2, bottomLeft2, topLeft2, alignmentPattern, dimension, dimension), new ResultPoint[]{bottomRight2, bottomLeft2, topLeft2, alignmentPattern});
                    }
                    alignmentPattern = estimateAlignmentSkewed(bottomLeft2, topLeft2, bottomRight2, bottomLeft, dimensionTopLeftToTopRight, dimensionTopLeftToBottomLeft);
                    if (alignmentPattern == null) {
                        alignmentPattern = bottomLeft;
                    }
                    // Unlike the square path, these counts are only rounded up to even, with
                    // nothing added.
                    int dimensionTopLeftToTopRight3 = countTransitions(bottomRight2, alignmentPattern).getTransitions();
                    int dimensionTopLeftToBottomLeft3 = countTransitions(topLeft2, alignmentPattern).getTransitions();
                    if ((dimensionTopLeftToTopRight3 & 1) == 1) {
                        dimensionTopLeftToTopRight3++;
                    }
                    if ((dimensionTopLeftToBottomLeft3 & 1) == 1) {
                        dimensionTopLeftToBottomLeft3++;
                    }
                    return new DetectorResult(sampleGrid(this.image, bottomRight2, bottomLeft2, topLeft2, alignmentPattern, dimensionTopLeftToTopRight3, dimensionTopLeftToBottomLeft3), new ResultPoint[]{bottomRight2, bottomLeft2, topLeft2, alignmentPattern});
                } else {
                    // Reached when fewer than three distinct corners were counted.
                    throw NotFoundException.getNotFoundInstance();
                }
            }
        }
    }

    /**
     * An immutable pairing of a line's two end points with the number of colour changes along it.
     */
    private static final class Transition {
        private final int transitions;
        private final ResultPoint from;
        private final ResultPoint to;

        ResultPoint getFrom() {
            return this.from;
        }

        ResultPoint getTo() {
            return this.to;
        }

        int getTransitions() {
            return this.transitions;
        }

        @Override
        public String toString() {
            return this.from + "/" + this.to + '/' + this.transitions;
        }

        private Transition(ResultPoint from, ResultPoint to, int transitions) {
            this.from = from;
            this.to = to;
            this.transitions = transitions;
        }
    }

    private static final class TransitionComparator implements Serializable, Comparator<Transition> {
        private TransitionComparator() {
        }

        @Override
        public int compare(Transition lhs, Transition rhs) {
            // The subtraction cannot overflow because counts are non-negative and bounded by the
            // number of pixels walked.
            return lhs.getTransitions() - rhs.getTransitions();
        }
    }
}
