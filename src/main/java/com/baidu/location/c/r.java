package com.baidu.location.c;

class r extends Thread {

    final q.a a_4;

    r(q.a outer) {
        a_4 = outer;
    }

    @Override
    public void run() {
        super.run();
        this.a_4.h.a(this.a_4.g);
    }
}
