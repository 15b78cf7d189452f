/*
 * Fetches this member's transactions, folds them into one line per day with daily, and shows the
 * result. The server decides who may see them.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

/** Stats tab (admins only): the server's transactions summed per day, newest first. */
class StatisticsActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_stats)
        BottomNav.setup(this, "stats")
    }

    override fun onResume() { super.onResume(); BottomNav.setup(this, "stats"); load(); UpdateChecker.check(this) }

    private fun load() {
        val phone = Store.phone(this)
        Thread {
            // Any server refusal shows the admins-only text. Other failures, such as no
            // connection, show the load error, and an empty list shows No transactions yet.
            val text = try {
                daily(Api.transactions(phone)).joinToString("\n\n") {
                    "${it.date}\nRevenue %.2f · Expenses %.2f · Profit %.2f · ${it.txCount} transactions"
                        .format(it.revenue, it.expenses, it.profit)
                }.ifEmpty { "No transactions yet" }
            } catch (e: Api.Error) { "Statistics are for admins only" } catch (e: Exception) { "Couldn't load statistics" }
            main.post { findViewById<TextView>(R.id.stats).text = text }
        }.start()
    }

    /**
     * daily groups rows by their date string. A day with income rows of 100 and 50 and one expense
     * of 30 gives revenue 150, expenses 30, profit 120 and txCount 3. Rows of any other type count
     * in txCount but in neither sum. Days are sorted by comparing their date strings as text,
     * descending.
     */
    companion object {
        /** Revenue is the day's income, profit = revenue - expenses. */
        fun daily(rows: List<TxRow>): List<DayStat> = rows.groupBy { it.date }.map { (date, txs) ->
            val revenue = txs.filter { it.type == "income" }.sumOf { it.amount }
            val expenses = txs.filter { it.type == "expense" }.sumOf { it.amount }
            DayStat(date, revenue, expenses, revenue - expenses, txs.size)
        }.sortedByDescending { it.date }
    }
}
