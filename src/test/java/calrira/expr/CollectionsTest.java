package calrira.expr;

import calrira.Interpreter;

import org.junit.Test;

/** Lists and their methods, dictionaries, sets, OrderedList, RingBuffer, ranges and list functions. */
public class CollectionsTest {
    private final Interpreter i = new Interpreter();

    @Test
    public void collections() throws Exception {
        i.eval("byKey = {|a, b| a@0 <=> b@0}");
        i.check("[5, 3, [9, 1, 2], 2, [1, 4, 5, 6]]", "a = [3, 1, 2]\na.push[5]\nr = [a.pop[]]\na.insert[1, 9]\n"
              + "r.push[a.remove[0]]\nr.push[a]\nb = [1,2,3,4,5,6]\nr.push[b.removeLen[1, 2]]\nr.push[b]\nr");
        i.check("[[1, 3, 2], [3, 1, 2], [3, 2, 1]]", "p = [1,2,3]\nslice[toArray[p.permute[]], 1, 4]");
        i.check("[[1, 2], [1, 3], [2, 3], [1, 4], [2, 4], [3, 4]]", "q = [1,2,3,4]\ntoArray[q.combinations[2]]");
        i.check("[[1], [2], [1, 2]]", "c = [1,2]\ntoArray[c.subsets[false, true]]");
        i.check("[[1, 4], [2, 5], [3, 6]]", "m = [[1,2,3],[4,5,6]]\nm.transpose[]");
        i.check("[8, 5, 3, 1]", "d = [5,3,8,1]\nd.timSort[{|a,b| b <=> a}]\nd");
        i.check("[[a, 6], [c, 1]]", "h = new dict[[[\"a\", 1], [\"b\", 2]]]\nh.increment[\"a\", 5]\nh.remove[\"b\"]\n"
              + "h@\"c\" = 1\nsort[toArray[h], byKey]");
        i.check("[[a, 3], [b, 1]]", "sort[toArray[countToDict[[\"a\",\"b\",\"a\",\"a\"]]], byKey]");
        i.check("[2, true, [1, 3]]", "s = new set[1,2,2]\nt = union[s, new set[3]]\n[length[s], s.contains[2], "
              + "sort[toArray[setDifference[t, new set[2]]]]]");
        i.check("[0, 1, 3, 4, 10]", "o = new OrderedList\no.insertAll[[3, 10, 0, 1]]\no.insertUnique[3]\no.insert[4]\no");
        i.check("[21, [3, 20]]", "rb = new RingBuffer[3]\nrb.pushAll[[1, 2, 3, 20, 21]]\n[rb.pop[], rb]");
        i.check("[1, 2]", "rc = new RingBuffer[3]\nrc.push[1]\nrc@1 = 2\nrc");
        i.check("[[10, 7, 4, 1], [1, 5, 9], [7, 14, 21]]", "[toArray[10 to 1 step -3], toArray[new range[1, 10, 4]], "
              + "first[select[1 to 1000000000, {|x| x mod 7 == 0}], 3]]");
        i.check("[[1, 4], [[1, a], [2, b]], [1, 2, 3, 4], [1, 2], 3, 6, [1, 2]]",
              "[map[{|x| x^2}, 1 to 2], zip[[1,2], [\"a\",\"b\"]], flatten[[1,[2,[3,4]]]], first[[1,2,3], 2], "
              + "last[[1,2,3]], nth[[5,6,7], 1], slice[[0,1,2], 1, undef]]");
    }

    /** map spreads a sublist longer than the function's arguments: the rest goes to the last one. */
    @Test
    public void mapSpreadsLongSublists() throws Exception {
        i.check("[[1, [2, 3, 4]]]", "map[{|a, b| [a, b]}, [[1, 2, 3, 4]]]");
    }

    /** A set's subsets come out as sets. */
    @Test
    public void subsetsOfASet() throws Exception {
        i.check("[8, 8, 2]", "t = toArray[new set[1, 2, 3].subsets[]]\n[length[t], length[select[t, {|x| isSet[x]}]], "
              + "length[toArray[new set[4, 5].subsets[false, false]]]]");
    }

    /** A zero step is an error, not a range that gives its start forever. */
    @Test
    public void zeroStepRangeIsAnError() throws Exception {
        i.fails("toArray[first[5 to 1 step 0, 2]]", "must not be zero");
        i.fails("toArray[first[2.5 to 1 step 0, 2]]", "must not be zero");
    }

    /** Each first[] keeps its own count, even when another is made before it is read. */
    @Test
    public void firstKeepsItsOwnCount() throws Exception {
        i.check("[[1, 2], [1, 2, 3, 4]]", "[first[[1,2,3,4,5], 2], first[[1,2,3,4,5], 4]]");
    }
}
