import com.gd.magic.Service

class GreeterService implements Service {
    String hello() { "hello " + new Greeter().text() }
}
